// Stand-in for Fabric (a crash-reporting service, not rebuilt): starting it reports nothing.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

object Fabric {
    /**
     * The kits are neither kept nor started, unlike Fabric.
     */
    fun with(context: Context, vararg kits: Kit): Fabric = this
}
