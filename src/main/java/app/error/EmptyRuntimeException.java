/*
 * Unchecked exception that adds no fields, message or cause beyond RuntimeException.
 */
package app.error;

public class EmptyRuntimeException extends RuntimeException{
}
