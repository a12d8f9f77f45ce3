// Stand-in for the view accessors that Kotlin Android Extensions writes for activity_about (its
// compiler plugin can't run under Maven).
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.support.v7.widget.Toolbar
import com.fenriren.grsync.R

/**
 * Looked up on each access; the plugin caches.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
