package com.fenriren.grsync

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.TextView
import com.fenriren.grsync.model.ConnectStatus
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.imageio.ImageIO

/** The device's part in tests and in the Launcher: the camera on this machine, Wi-Fi, the main looper. */
object Device {

    /** Starts the camera stand-in on a free port over a new folder and points the app at it. */
    fun startCamera(folder: File = Files.createTempDirectory("camera").toFile()): HttpServer {
        // Port 0 lets the system pick a free port; the real port is read from the server
        // afterwards.
        val server = CameraServer.start(0, folder, "Test camera")
        // Set only once the server is listening, so the next URL the app builds reaches it.
        System.setProperty("camera.url", "http://127.0.0.1:${server.address.port}")
        return server
    }

    fun writeJpeg(file: File, width: Int = 8, height: Int = 8) {
        file.parentFile.mkdirs()
        // The image stays all black; tests only check its size.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
    }

    /** Sets the active network (Wi-Fi or none) and delivers the connectivity broadcast. */
    fun setWifi(connected: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // No active network at all stands for Wi-Fi being off.
        shadowOf(manager).setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        // The broadcast makes the app check again. Idling the main looper delivers it before this
        // returns.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until the gallery's check and fetch have ended; returns the status line. */
    fun settledStatus(gallery: Activity): String {
        val status = gallery.findViewById<TextView>(R.id.tv_status)
        val refresh = gallery.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Waits until the status has left its connecting text and the refresh has stopped.
        idleUntil { status.text != ConnectStatus.INITIALIZATION.dec && !refresh.isRefreshing }
        return status.text.toString()
    }

    /** Idles the main looper until done, for at most ten seconds; returns whether it got there. */
    fun idleUntil(done: () -> Boolean): Boolean {
        // Wall-clock limit, since the looper's clock only moves when it is idled here and could
        // not end the wait.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Real time passes so the server and background threads can make progress between
            // polls.
            Thread.sleep(10)
        }
        return true
    }
}
