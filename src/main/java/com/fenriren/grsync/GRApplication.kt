/*
 * Registers Fabric with Crashlytics and Answers once, when the application process starts and
 * before any activity runs.
 */
package com.fenriren.grsync

import android.app.Application
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import io.fabric.sdk.android.Fabric

class GRApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initFabric()
    }

    private fun initFabric() {
        Fabric.with(this, Crashlytics(), Answers())
    }
}
