package com.fenriren.grsync

import android.support.v7.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the device would (GRApplication from the manifest, the launcher activity, then
 * Wi-Fi). Run with the camera stand-in: mvn -q test -Dtest=Launcher -Dcamera.url=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // No camera is started here, so camera.url must come from -D or fall back to the default
        // address.
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        Device.setWifi(true)
        println(Device.settledStatus(activity))
        (activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as GalleryAdapter).data.forEach { println(it) }
    }
}
