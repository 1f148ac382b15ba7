/*
 * Checked coded exception fixed to code 1009, always built with a detail message.
 */
package app.error;

public class NetworkException extends CodedException{

	public NetworkException(String message) {
		super(1009, message);
	}
}
