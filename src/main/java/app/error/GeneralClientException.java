/*
 * Checked coded exception that always uses code 1002, with or without a detail message.
 */
package app.error;

public class GeneralClientException extends CodedException {

	public GeneralClientException() {
		super(1002);
	}
	
	public GeneralClientException(String message) {
		super(1002, message);
	}
}
