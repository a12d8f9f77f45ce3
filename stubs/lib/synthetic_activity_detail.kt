// Stand-in for the view accessors that Kotlin Android Extensions writes for activity_detail (its
// compiler plugin can't run under Maven).
package kotlinx.android.synthetic.main.activity_detail

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.fenriren.grsync.R

/**
 * Looked up on each access, unlike the plugin's cache.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.view_pager: ViewPager get() = findViewById(R.id.view_pager)
val Activity.tv_index: TextView get() = findViewById(R.id.tv_index)
