// Stand-in for the parts of Anko (not served) that the app calls: logging, background work with a
// hop back to the main thread, intents with extras, and dip.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor = Executors.newCachedThreadPool()

/** Runs task on a background thread; an exception it throws is logged and handed to exceptionHandler. */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Exception) {
            Log.e("doAsync", "background task failed", e)
            exceptionHandler?.invoke(e)
        }
    }
}

/** Runs f on the main thread with the receiver, unless that is gone; returns whether it still was. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}

inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(this, T::class.java)
    // Only Int and Serializable values are put. Any other value, a Parcelable such as a Bundle for
    // instance, fails the cast here, whereas Anko puts those too.
    params.forEach { (key, value) ->
        if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as Serializable?)
    }
    return intent
}

inline fun <reified T : Activity> Context.startActivity() = startActivity(intentFor<T>())

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
