/*
 * Unchecked exception carrying an integer code; the no-argument constructor sets the code to zero.
 */
package app.error;

public class CodedRuntimeException extends RuntimeException {

	private int code;
	
	public CodedRuntimeException(int code) {
		this.code = code;
	}
	
	public CodedRuntimeException() {
		this.code = 0;
	}
	
	public int getCode() {
		return code;
	}
}
