/*
 * Keeps a set of routes marked as failed, with every access synchronized on the instance so
 * threads can record, check and clear entries.
 */
package connection

import okhttp3.Route
import java.util.LinkedHashSet

class FailedRoutes {
    private val failedRoutes = LinkedHashSet<Route>()
    @Synchronized fun removeFailed(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized fun recordFailure(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized fun isFailed(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
