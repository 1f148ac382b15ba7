/*
 * Test stand-in for android.net.http.AndroidHttpClient of the device's legacy Apache HTTP library
 * (org.apache.http.legacy), which the Robolectric android-all jar lacks: Volley.newRequestQueue
 * names it as an HttpClient in a branch for old devices, and the JVM's verifier loads it before
 * the help-ticket upload (InternetService) can run. Nothing calls it.
 */
package android.net.http;

import org.apache.http.client.HttpClient;

/**
 * Abstract with an empty body, so it compiles without implementing any HttpClient method and can
 * never be instantiated.
 */
public abstract class AndroidHttpClient implements HttpClient {
}
