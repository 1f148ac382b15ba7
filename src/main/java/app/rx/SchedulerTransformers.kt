/*
 * Supplies a Flowable transformer, applied with compose(), so upstream work subscribes on the io
 * scheduler and items arrive on the Android main thread.
 */
package app.rx

import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object SchedulerTransformers {
    /** Works on the io scheduler and delivers on the main thread. */
    fun <T> ioToMain(): FlowableTransformer<T, T> = FlowableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
