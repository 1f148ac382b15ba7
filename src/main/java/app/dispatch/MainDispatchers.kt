package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Creates the dispatcher for the main thread from a [Handler] on the main looper.
 */
object MainDispatchers {

    /**
     * Held as null and not otherwise read here.
     */
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates a [Handler] for the given looper; when [async] is set, an asynchronous one
     * through reflection where the platform offers it.
     */
    @JvmStatic
    fun createHandlerCompat(looper: Looper, async: Boolean): Handler {
        // Handler.createAsync is public only from API 28, so older levels need the hidden
        // constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+
            if (async) {
                val handlerClass = Handler::class.java
                val createAsyncMethod = handlerClass.getDeclaredMethod(
                    "createAsync", Looper::class.java
                )
                // A static method, so the receiver is null; the result is cast back to Handler.
                return createAsyncMethod.invoke(null, looper) as Handler
            }
            return Handler(looper)
        }
        if (async) {
            try {
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java, Boolean::class.javaPrimitiveType
                )
                // The null callback leaves message handling to the Handler; true asks for
                // asynchronous messages.
                return constructor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to non-async constructor.
            }

        }
        // Without async, or when the hidden constructor is missing, messages stay synchronous.
        return Handler(looper)
    }

    /**
     * Dispatcher on the main looper, or `null` when it could not be created.
     */
    @JvmField
    val mainDispatcher: MainDispatcher? = runCatching {
        // Any failure during creation, reflective or otherwise, turns into null instead of failing
        // class init.
        SyncTask(createHandlerCompat(Looper.getMainLooper(), true))
    }.getOrNull()

}
