package app.error;

/**
 * Checked exception whose integer code lets callers branch on the kind of failure without parsing
 * messages.
 */
public class CodedException extends Exception {
	
	private int code; 
	public CodedException(int code) {
		this.code = code;
	}

    /**
     * Constructs a new {@code Exception} with the current stack trace,
     * the specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public CodedException(int code, String detailMessage) {
        // The message goes to the superclass; the code is kept separately and reported by getCode.
        super(detailMessage);
        this.code = code;
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace
     * and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public CodedException(int code, Throwable throwable) {
        // Keeps the cause so its stack trace stays attached to the coded exception.
        super(throwable);
        this.code = code;
    }

	public int getCode() {
		return code;
	}
}
