// Stand-in for the Crashlytics kit of Fabric (a crash-reporting service, not rebuilt).
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
