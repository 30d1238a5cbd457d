@file:JvmName("ShareUtils")

package app.lorlavo.support

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Parcelable

/**
 * Starts the intent directly when the resolved default handler is another app; otherwise shows a
 * chooser limited to the other apps. Throws ActivityNotFoundException when no other app can handle
 * it.
 */
fun shareIntent(context: Context, intent: Intent, chooserTitle: String) {
    val pm = context.packageManager
    val sendIntents = mutableListOf<Intent>()
    val sendPackages = mutableSetOf<String>()
    val matchingActivities = pm.queryIntentActivities(intent, 0)
    matchingActivities.forEach { resolveInfo ->
        if (resolveInfo.activityInfo.packageName != context.packageName) { // filters out our own app at the chooser
            val sendIntent = Intent(intent)
            sendIntent.setPackage(resolveInfo.activityInfo.packageName)
            sendPackages.add(resolveInfo.activityInfo.packageName)
            sendIntents.add(sendIntent)
        }
    }
    // The default is checked against the original intent, so a default pointing at this app falls
    // through to the chooser.
    val defaultActivity = pm.resolveActivity(intent, 0)
    if (defaultActivity != null && sendPackages.isNotEmpty()) {
        if (sendPackages.contains(defaultActivity.activityInfo.packageName)) {
            // If the user has set a default activity and it is in the available list, directly start intent.
            context.startActivity(intent)
        } else {
            // Otherwise we present the chooser
            val chooser = Intent.createChooser(sendIntents.removeAt(0), chooserTitle)
            // The list is non-empty here because sendPackages and sendIntents are filled together.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendIntents.toTypedArray<Parcelable>())
            context.startActivity(chooser)
        }
    } else {
        throw ActivityNotFoundException()
    }
}
