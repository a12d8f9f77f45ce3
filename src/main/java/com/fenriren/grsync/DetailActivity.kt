/*
 * Displays a full-screen, swipeable pager of photos whose URL list and starting index arrive as
 * intent extras, with a page counter and a save button. Saving asks for storage permission and
 * checks that the current page's image has loaded. It then fetches the bitmap through Glide on a
 * background thread and writes it as a JPEG on the main thread, into a folder named after the app.
 * Tapping a photo or the close icon finishes the activity.
 */
package com.fenriren.grsync

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenriren.grsync.glide.GlideApp
import com.fenriren.grsync.widget.ClickDebounceListener
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_detail.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DetailActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Callers must put the URL list under this key and the starting index under the next one.
     */
    private val bundleUrlsKey = "bundle_photo_urls"
    private val bundlePositionKey = "bundle_current_position"

    /**
     * The save listener reads this only on a click, which cannot happen before onCreate has
     * assigned it.
     */
    private lateinit var adapter: PhotoPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature must be removed before setContentView, which is why these window calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<View>(R.id.fab_save).setOnClickListener(ClickDebounceListener(View.OnClickListener {
            AndPermission.with(this)
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .onDenied(Action {
                        Toast.makeText(this@DetailActivity, getString(R.string.check_permission_please), Toast.LENGTH_SHORT).show()
                    })
                    .onGranted(Action {
                        val currentPosition = view_pager.currentItem
                        val url = adapter.getUrl(currentPosition)
                        // If the current page's image has not finished loading, the user gets a
                        // toast and nothing is saved.
                        if (adapter.isLoaded(currentPosition)) {
                            onSaveClick(url)
                        } else {
                            Toast.makeText(this@DetailActivity, getString(R.string.loading_image), Toast.LENGTH_SHORT).show()
                        }
                    })
                    .start()
        }))

        val list = intent.getStringArrayListExtra(bundleUrlsKey)
        // The index defaults to 0 when absent; for index 0 of three URLs the counter reads "1 /
        // 3".
        val position = intent.getIntExtra(bundlePositionKey, 0)
        // With a single photo the counter is hidden.
        tv_index.visibility = if (list.size > 1) View.VISIBLE else View.GONE
        tv_index.text = "${position + 1} / ${list.size}"

        adapter = PhotoPagerAdapter(this, list)
        adapter.setListener(object : PhotoPagerAdapter.OnPhotoClickListener {
            override fun onPhotoClick(imageView: ImageView, position: Int) {
                finish()
            }
        })
        view_pager.adapter = adapter
        // The page listener is added after this call, so the starting counter text comes from the
        // assignment above.
        view_pager.setCurrentItem(position)
        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                tv_index.text = "${position + 1} / ${list.size}"
            }
        })
    }

    private fun onSaveClick(url: String) {
        // file name is the last path segment, without the query string
        val start = url.lastIndexOf("/") + 1
        val end = url.indexOf("?")
        // For "dir/IMG_01.JPG?size=full", start is just past the last slash and end is the
        // question mark, giving "IMG_01.JPG".
        val name = url.substring(start, end)
        // The first block is the error handler; it runs on the background thread, so it posts its
        // toast to the UI thread.
        doAsync({ runOnUiThread { Toast.makeText(this, getString(R.string.save_failed), Toast.LENGTH_SHORT).show() } }) {
            // Blocking get() is allowed only off the main thread, which is why this runs inside
            // doAsync; a failed download is reported as a failed save.
            val bitmap = GlideApp.with(this@DetailActivity).asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .submit()
                    .get()
            // Hands the fetched bitmap back to the main thread, where saveBitmap writes the file
            // and shows toasts.
            uiThread {
                saveBitmap(name, bitmap)
            }
        }
    }

    private fun saveBitmap(name: String, bitmap: Bitmap) {
        // mkdir creates only this one level, directly under the external storage root.
        val appDir = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name))
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        val file = File(appDir, name)
        try {
            // use closes the stream even when writing throws; the JPEG is written at quality 100.
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this@DetailActivity, getString(R.string.save_failed), Toast.LENGTH_SHORT).show()
            return
        }
        // Only after a successful write is the media scanner told about the file, so the gallery
        // can list it.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
        sendBroadcast(intent)
        Toast.makeText(this@DetailActivity, getString(R.string.save_success), Toast.LENGTH_SHORT).show()
    }
}
