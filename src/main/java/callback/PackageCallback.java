/*
 * Callback contract that reports, for a package name, whether a cache clean-up succeeded, plus an
 * empty abstract base class for implementations.
 */
package callback;

/**
 * The type of the callback PackageManager.freeStorageAndNotify (a hidden API, called through
 * reflection) reports the end of a cache clean-up to.
 */
public interface PackageCallback {
    void onCleanupFinished(String packageName, boolean succeeded);

    abstract class PackageDataObserverStub implements PackageCallback {
    }
}
