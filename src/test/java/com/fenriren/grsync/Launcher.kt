package com.fenriren.grsync

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.fenriren.grsync.model.ConnectStatus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric as the device would: the launcher activity from the manifest, then
 * Wi-Fi. Run with the camera stand-in: mvn -q test -Dtest=Launcher -Dcamera.url=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        Device.setWifi(true)
        val status = activity.findViewById<TextView>(R.id.tv_status)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        Device.idleUntil { status.text != ConnectStatus.INITIALIZATION.dec && !refresh.isRefreshing }
        println(status.text)
        (activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as GalleryAdapter).data.forEach { println(it) }
    }
}
