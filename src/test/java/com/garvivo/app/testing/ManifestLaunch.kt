package com.garvivo.app.testing

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.MainActivity

/** Launches the activity whose manifest intent filter takes [request], as the system would. */
fun launchFromManifest(request: Intent): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    request.setPackage(context.packageName)
    val target = context.packageManager.resolveActivity(request, 0)?.activityInfo
        ?: error("No activity of the manifest takes $request")
    return ActivityScenario.launch(request.setClassName(target.packageName, target.name))
}
