/*
 * Checked coded exception with a message and code 1002, the same code GeneralClientException uses.
 */
package app.error;

public class ValidationException extends CodedException{
	public ValidationException(String message) {
		super(1002, message);
	}
}
