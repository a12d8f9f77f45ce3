/*
 * Supplies one full-screen page per URL to a ViewPager, each showing a progress bar while Glide
 * downloads the bitmap. Download progress flows from ProgressAppGlideModule, keyed by URL, into a
 * ProgressBarListener. That listener is registered just before the load and removed when the load
 * succeeds or fails. Successful loads are recorded in loadedUrls so callers can check isLoaded for
 * a position, and taps are forwarded to the OnPhotoClickListener set with setListener.
 */
package com.fenriren.grsync

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenriren.grsync.glide.GlideApp
import com.fenriren.grsync.glide.ProgressAppGlideModule

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class PhotoPagerAdapter(private val context: Context, private val photoUrls: List<String>) : PagerAdapter(), AnkoLogger {

    private var listener: OnPhotoClickListener? = null
    /**
     * Used as a set of URLs whose bitmap finished loading; entries are never removed, so a page
     * that is destroyed and later recreated still reports loaded.
     */
    private val loadedUrls = HashMap<String, Boolean>()

    interface OnPhotoClickListener {
        fun onPhotoClick(imageView: ImageView, position: Int)
    }

    fun setListener(listener: OnPhotoClickListener) {
        this.listener = listener
    }

    override fun getCount(): Int = photoUrls.size

    /**
     * instantiateItem returns the inflated root view itself as the page key, so an identity
     * comparison is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    fun getUrl(position: Int): String {
        return photoUrls[position]
    }

    fun isLoaded(position: Int): Boolean {
        return loadedUrls.containsKey(this.photoUrls[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val url = this.photoUrls[position]
        info("image url： $url")
        val views = LayoutInflater.from(context).inflate(R.layout.view_photo_view, container, false)
        val image = views.findViewById<ImageView>(R.id.photo_view)
        val bar = views.findViewById<ProgressBar>(R.id.progress_bar)
        // setListener must be called before any photo is tapped, or the !! throws
        // NullPointerException.
        image.setOnClickListener { listener!!.onPhotoClick(image, position)}
        bar.visibility = View.VISIBLE
        // Progress is kept as a percentage, matching ProgressBarListener's 0–100 scale.
        bar.max = 100
        // 设置进度监听
        ProgressAppGlideModule.addListener(url, ProgressBarListener(bar))
        GlideApp.with(context)
            .asBitmap()
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // 删除进度监听
                    ProgressAppGlideModule.removeListener(url)
                    bar.visibility = View.GONE
                    //标记加载完成
                    loadedUrls[url] = true
                    // Returning false lets Glide still deliver the bitmap to the target ImageView.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    // 删除进度监听
                    ProgressAppGlideModule.removeListener(url)
                    // A failed load hides the bar but does not mark the URL, so isLoaded stays
                    // false for that page.
                    bar.visibility = View.GONE
                    return false
                }
            })
            .transition(BitmapTransitionOptions.withCrossFade())
            .into(views.findViewById<ImageView>(R.id.photo_view))
        // The page view is added to the container before being returned as its key.
        container.addView(views)
        return views
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Only removes the view; the URL's entry in loadedUrls is kept.
        container.removeView(`object` as View)
    }

    class ProgressBarListener(private val bar: ProgressBar) : ProgressAppGlideModule.ProgressListener {

        override fun onProgress(bytesRead: Long, totalBytes: Long) {
            // Multiplying in Long before dividing keeps precision: 512 of 2048 bytes gives 51200 /
            // 2048 = 25. A totalBytes of 0 would throw ArithmeticException.
            bar.progress = (100L * bytesRead / totalBytes).toInt()
        }

        override fun getGranularity(): Float {
            return 1.0f
        }
    }

}
