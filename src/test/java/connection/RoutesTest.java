/*
 * Checks FailedRoutes, which remembers routes that failed until they are removed. Also checks
 * RouteException, which keeps the first connect failure as its cause and attaches later failures
 * to it.
 */
package connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Collections;

import javax.net.SocketFactory;

import okhttp3.Address;
import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.Protocol;
import okhttp3.Route;

import org.junit.Test;

public class RoutesTest {

    private static Route route(int port) {
        // Builds a plain cleartext HTTP/1.1 address with no proxy. Only the port varies, so two
        // routes built with the same port compare equal.
        Address address = new Address("example.com", port, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
                Authenticator.NONE, null, Collections.singletonList(Protocol.HTTP_1_1),
                Collections.singletonList(ConnectionSpec.CLEARTEXT), ProxySelector.getDefault());
        return new Route(address, Proxy.NO_PROXY, InetSocketAddress.createUnresolved("example.com", port));
    }

    @Test
    public void failedRoutesAreRememberedUntilRemoved() {
        FailedRoutes failed = new FailedRoutes();
        failed.recordFailure(route(80));
        // A newly built route for port 80 is found, so the lookup goes by equality and not by
        // identity.
        assertTrue(failed.isFailed(route(80)));
        assertFalse(failed.isFailed(route(81)));
        failed.removeFailed(route(80));
        assertFalse(failed.isFailed(route(80)));
    }

    @Test
    public void laterConnectFailuresAreSuppressedIntoTheFirst() {
        IOException first = new IOException("first");
        IOException second = new IOException("second");
        RouteException e = new RouteException(first);
        e.addConnectException(second);
        assertSame(first, e.getCause());
        assertSame(first, e.getFirstConnectException());
        assertSame(second, e.getLastConnectException());
        // The second failure is attached to the first as a suppressed exception, so the cause
        // carries every failure seen.
        assertArrayEquals(new Throwable[]{second}, first.getSuppressed());
    }
}
