/*
 * Robolectric tests of DetailActivity, opened either from the gallery grid served by a local
 * CameraServer or directly with the bundle_photo_urls and bundle_current_position extras. They
 * cover the index label, the page progress bars, and saving to a folder named after the app on
 * external storage. They also cover the toasts for a failed save, a photo still loading and denied
 * storage permission. Glide is torn down after each test so its singleton does not carry loads
 * over.
 */
package com.fenriren.grsync

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.yanzhenjie.permission.PermissionActivity
import org.jetbrains.anko.intentFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Nothing in these tests serves this address, so photos opened from it never finish loading.
     */
    private val unserved = "http://127.0.0.1:9/v1/photos/100DIR/A.JPG?size=full"

    @After
    fun tearDown() = Glide.tearDown()

    private fun open(vararg urls: String) = Robolectric.buildActivity(DetailActivity::class.java,
        app.intentFor<DetailActivity>("bundle_photo_urls" to arrayListOf(*urls), "bundle_current_position" to 0)).setup().get()

    /**
     * Waits up to Device.idleUntil's ten seconds for the latest toast to carry that string.
     */
    private fun toasted(text: Int) = Device.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(text) }

    @Test
    fun tapInTheGridOpensThePhotoAndSaveWritesIt() {
        val folder = Files.createTempDirectory("camera").toFile()
        Device.writeJpeg(File(folder, "100DIR/A.JPG"), 40, 30)
        // The two photos have different sizes, so the saved file's size shows which one was saved.
        Device.writeJpeg(File(folder, "100DIR/B.JPG"), 64, 48)
        val camera = Device.startCamera(folder)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.recycler_view)
        Device.setWifi(true)
        Device.idleUntil { grid.findViewHolderForAdapterPosition(1) != null }
        // Position 1 is B.JPG, since the server lists files sorted by name.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ll_root_view).performClick()

        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(gallery).nextStartedActivity).setup().get()
        // The label is one-based: position 1 of 2 shows 2 / 2.
        assertEquals("2 / 2", detail.findViewById<TextView>(R.id.tv_index).text.toString())
        val pager = detail.findViewById<ViewPager>(R.id.view_pager)
        val bars = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<ProgressBar>(R.id.progress_bar) }
        assertTrue(Device.idleUntil { bars.all { it.visibility == View.GONE } })
        // A finished load leaves each page's bar hidden at 100.
        assertTrue(bars.all { it.progress == 100 })

        shadowOf(app).grantPermissions(*storage)
        val appDir = File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name))
        appDir.writeText("") // a file where the folder goes: nothing can be written
        detail.findViewById<View>(R.id.fab_save).performClick()
        assertTrue(toasted(R.string.save_failed))
        appDir.delete()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        detail.findViewById<View>(R.id.fab_save).performClick()
        assertTrue(toasted(R.string.save_success))
        // The photo is saved under its own file name; 64 x 48 proves it is B.JPG rather than
        // A.JPG, which is 40 x 30.
        val saved = ImageIO.read(File(appDir, "B.JPG"))
        assertEquals(64 to 48, saved.width to saved.height)
        camera.stop(0)
    }

    @Test
    fun indexLabelFollowsASwipe() {
        val detail = open(unserved, unserved, unserved)
        val index = detail.findViewById<TextView>(R.id.tv_index)
        assertEquals("1 / 3", index.text.toString())
        detail.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        // No idling is needed: the label changes as soon as the page does.
        assertEquals("3 / 3", index.text.toString())
    }

    @Test
    fun onePhotoHidesTheIndexAndSaveToastsWhileLoadingAndWhenDenied() {
        val detail = open(unserved)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_index).visibility)
        val save = detail.findViewById<View>(R.id.fab_save)
        shadowOf(app).grantPermissions(*storage)
        save.performClick()
        // The photo never loads, so save answers with loading_image even with permission granted.
        assertTrue(toasted(R.string.loading_image))

        shadowOf(app).denyPermissions(*storage)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        save.performClick()
        val request = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        // The permission library's request screen is driven by hand; -1 is
        // PackageManager.PERMISSION_DENIED for each of the two permissions.
        request.onRequestPermissionsResult(1, storage, intArrayOf(-1, -1))
        assertTrue(toasted(R.string.check_permission_please))
    }
}
