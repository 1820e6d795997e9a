package com.garvivo.app.testing

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvivo.app.MainActivity

/** Launches the activity whose manifest intent filter takes [request] (the launcher's by default), as the system would. */
fun launchFromManifest(
    request: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    request.setPackage(context.packageName)
    val target = context.packageManager.resolveActivity(request, 0)?.activityInfo
        ?: error("No activity of the manifest takes $request")
    return ActivityScenario.launch(request.setClassName(target.packageName, target.name))
}

/** What another app sends when the user shares [text] with this one. */
fun shareText(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
