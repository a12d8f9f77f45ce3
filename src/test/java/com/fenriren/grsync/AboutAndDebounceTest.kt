/*
 * Checks that the gallery's about menu item leads to AboutActivity, whose toolbar shows the app
 * name and whose navigation button finishes it. It also checks that ClickDebounceListener lets one
 * of two instant clicks through, then another once 500 ms have passed.
 */
package com.fenriren.grsync

import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import com.fenriren.grsync.widget.ClickDebounceListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AboutAndDebounceTest {

    @Test
    fun menuOpensAboutAndItsBackIconFinishesIt() {
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_about))
        // Robolectric does not start the activity itself, so the intent the gallery started is fed
        // to a new AboutActivity.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(gallery).nextStartedActivity).setup().get()
        val toolbar = about.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(about.getString(R.string.app_name), toolbar.title)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun debounceDropsASecondClickWithinTheInterval() {
        var clicks = 0
        val listener = ClickDebounceListener(View.OnClickListener { clicks++ })
        val view = View(RuntimeEnvironment.getApplication())
        listener.onClick(view)
        listener.onClick(view)
        assertEquals(1, clicks)
        // Exactly the interval is enough, as the listener passes a click when now - last ≥ 500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        listener.onClick(view)
        assertEquals(2, clicks)
    }
}
