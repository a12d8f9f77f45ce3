/*
 * Robolectric tests of GalleryActivity against a local CameraServer. They check the status line
 * when connected, with Wi-Fi off, when the camera answers errCode 500 and when it is down. They
 * also check the photo URLs after a fetch and after a refresh, and the empty view's reload tap.
 * Each test gets a new activity from the property initializers, sets Wi-Fi through Device, and
 * waits with Device.settledStatus or Device.idleUntil.
 */
package com.fenriren.grsync

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.fenriren.grsync.model.ConnectStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {

    private val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
    private val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * A getter, so each use reads the adapter's current list.
     */
    private val urls get() = (grid.adapter as GalleryAdapter).data

    private fun settledStatus() = Device.settledStatus(activity)

    @Test
    fun listsThePhotosOnWifiAndRefreshReplacesThem() {
        val folder = Files.createTempDirectory("camera").toFile()
        Device.writeJpeg(File(folder, "100DIR/B.JPG"))
        Device.writeJpeg(File(folder, "100DIR/A.JPG"))
        // The files are written out of order; the list comes back sorted by folder, then by name,
        // each URL ending in ?size=view.
        Device.writeJpeg(File(folder, "101DIR/C.JPG"))
        val camera = Device.startCamera(folder)
        val base = "http://127.0.0.1:${camera.address.port}/v1/photos"

        Device.setWifi(true)
        assertEquals(ConnectStatus.CONNECT_COMPLETED.dec + "Test camera", settledStatus())
        assertEquals(listOf("$base/100DIR/A.JPG?size=view", "$base/100DIR/B.JPG?size=view", "$base/101DIR/C.JPG?size=view"), urls)

        Device.writeJpeg(File(folder, "101DIR/D.JPG"))
        activity.onRefresh()
        assertTrue(Device.idleUntil { urls.size == 4 && !refresh.isRefreshing })
        // D sorts after C in 101DIR, so it lands last.
        assertEquals("$base/101DIR/D.JPG?size=view", urls[3])
        camera.stop(0)
    }

    @Test
    fun statusShowsWifiOffErrorCodeAndCameraDown() {
        val camera = Device.startCamera()
        Device.setWifi(false)
        assertEquals(ConnectStatus.WIFI_DISCONNECT.dec, settledStatus())

        camera.stop(0)
        // A missing folder makes the server answer errCode 500, which shows CONNECT_ERROR and
        // leaves the grid empty.
        val noCard = Device.startCamera(File("/nonexistent"))
        Device.setWifi(true)
        assertEquals(ConnectStatus.CONNECT_ERROR.dec, settledStatus())
        assertTrue(urls.isEmpty())

        noCard.stop(0)
        // With no server at all the fetch fails outright, also giving CONNECT_ERROR.
        Device.setWifi(true)
        assertEquals(ConnectStatus.CONNECT_ERROR.dec, settledStatus())
    }

    @Test
    fun emptyViewTapFetchesAgainAndAFailedFetchShowsToast() {
        val folder = Files.createTempDirectory("camera").toFile()
        val camera = Device.startCamera(folder)
        Device.setWifi(true)
        settledStatus()
        // With no photos, the grid's only child is the empty view.
        val emptyView = grid.getChildAt(0)
        assertEquals(activity.getString(R.string.empty_reload), (emptyView as TextView).text.toString())

        Device.writeJpeg(File(folder, "100DIR/A.JPG"))
        emptyView.performClick()
        assertTrue(Device.idleUntil { urls.size == 1 && !refresh.isRefreshing })

        camera.stop(0)
        activity.onRefresh()
        assertTrue(Device.idleUntil { !refresh.isRefreshing })
        assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast())
        // A failed refresh toasts load_failed and keeps the earlier list.
        assertEquals(1, urls.size)
    }
}
