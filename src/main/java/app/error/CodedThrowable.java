/*
 * Throwable subclass that carries an integer code, set at construction and read through getCode.
 */
package app.error;

public class CodedThrowable extends Throwable {
	
	private int code;
	
	public CodedThrowable(int code) {
		this.code = code; 
	}
	
	public int getCode() {
		return code;
	}
	
}
