// Stand-in for the view accessors that Kotlin Android Extensions writes for activity_main (its
// compiler plugin can't run under Maven).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.fenriren.grsync.R

/**
 * Each access calls findViewById; the plugin's accessors cache views.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tv_status: TextView get() = findViewById(R.id.tv_status)
val Activity.swipe_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
