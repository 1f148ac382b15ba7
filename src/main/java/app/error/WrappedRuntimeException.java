/*
 * Unchecked wrapper that takes any throwable as its cause; Java derives the message from that
 * cause's toString.
 */
package app.error;

public class WrappedRuntimeException extends RuntimeException{
	public WrappedRuntimeException(Throwable throwable) {
		super(throwable);
	}
}
