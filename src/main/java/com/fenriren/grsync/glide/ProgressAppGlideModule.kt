/*
 * Makes Glide fetch every GlideUrl through an OkHttp client whose network interceptor wraps each
 * response body, so that reading the body counts its bytes. On each read, the body looks up its
 * listener in the companion's shared map by the request URL string. Only URLs passed to
 * addListener are therefore reported, and removeListener stops reports from the next read on.
 * Reports are posted to the main looper rather than run on the reading thread.
 */
package com.fenriren.grsync.glide

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads images through OkHttp and reports each download's progress to the listener added for its URL.
 */
@GlideModule
class ProgressAppGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // The key is the URL of the request as sent, which must match the string given to
                // addListener.
                response.newBuilder()
                    .body(ProgressResponseBody(chain.request().url().toString(), response.body()!!))
                    .build()
            }
            .build()
        // replace drops the loaders Glide had for GlideUrl to InputStream, so all such loads use
        // this client.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }

    interface ProgressListener {
        fun onProgress(bytesRead: Long, totalBytes: Long)

        /** The least change, in percent, that is reported. */
        fun getGranularity(): Float
    }

    /**
     * Counts the bytes read and, when the length is known, posts them to the main thread each time
     * they have moved by the listener's granularity.
     */
    private class ProgressResponseBody(private val url: String, private val body: ResponseBody) : ResponseBody() {

        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                private var bytesRead = 0L
                private var lastPercent = 0f

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // contentLength is -1 when unknown; then nothing is reported, though bytes are
                    // still counted.
                    val total = body.contentLength()
                    // -1 ends the stream and adds nothing, so 100% is reported only if the step
                    // that reached it met the granularity.
                    if (read != -1L) bytesRead += read
                    val listener = listeners[url]
                    if (listener != null && total > 0) {
                        // With total 200000 and granularity 5, a first 8192-byte read gives 4.096
                        // and is skipped; after a second, 8.192 - 0 ≥ 5, so 16384 is posted and
                        // lastPercent becomes 8.192.
                        val percent = 100f * bytesRead / total
                        if (percent - lastPercent >= listener.getGranularity()) {
                            lastPercent = percent
                            // Copied so the posted task sends the count of this read, not whatever
                            // bytesRead holds when it runs.
                            val reported = bytesRead
                            Handler(Looper.getMainLooper()).post { listener.onProgress(reported, total) }
                        }
                    }
                    return read
                }
            })
        }

        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun source() = source
    }

    companion object {
        private val listeners = ConcurrentHashMap<String, ProgressListener>()

        fun addListener(url: String, listener: ProgressListener) {
            listeners[url] = listener
        }

        fun removeListener(url: String) {
            listeners.remove(url)
        }
    }
}
