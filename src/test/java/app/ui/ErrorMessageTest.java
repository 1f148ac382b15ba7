/*
 * Checks how BaseViewModel.errorMessageOf turns a failed request into text. It shows the server's
 * JSON message when the body has one, and otherwise the default text that ErrorLogger gives for
 * code 401.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import retrofit2.Response;

/** The message a screen shows when a server request fails (treatment history). */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageTest {

    /**
     * Wraps an error body of the given code and content in a Retrofit HttpException, the way a
     * refused call would throw it.
     */
    private static HttpException refused(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(body, MediaType.get("application/json"))));
    }

    @Test
    public void serverMessageElseTheDefaultText() {
        BaseViewModel model = new BaseViewModel();
        assertEquals("Token expired", model.errorMessageOf(refused(401, "{\"message\":\"Token expired\"}")));
        // unreadable body, or no HTTP refusal at all: the default text for 401
        String fallback = new logging.ErrorLogger(401).getMessage();
        // The fallback is the 401 text even though this response is a 500.
        assertEquals(fallback, model.errorMessageOf(refused(500, "<html>")));
        assertEquals(fallback, model.errorMessageOf(new java.io.IOException("offline")));
    }
}
