// Stand-in for the Answers kit of Fabric (an analytics service, not rebuilt).
package com.crashlytics.android.answers

import io.fabric.sdk.android.Kit

class Answers : Kit()
