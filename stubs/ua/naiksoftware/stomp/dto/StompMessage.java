/* Stand-in for StompProtocolAndroid (see ua.naiksoftware.stomp.Stomp): a received MESSAGE frame. */
package ua.naiksoftware.stomp.dto;

/**
 * Keeps only the payload, while the library's message also carries its command and headers.
 */
public final class StompMessage {
    private final String payload;

    public StompMessage(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
