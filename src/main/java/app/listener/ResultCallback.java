/*
 * The interface has a single abstract method, so callers can pass a lambda.
 */
package app.listener;

/** Receives the choice a dialog of ActionDialogs was closed with. */
public interface ResultCallback {
    void onResult(String result);
}
