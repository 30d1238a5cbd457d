// Stand-in for AndroidX core's TaskStackBuilder and NavUtils (not served here): the framework's
// task stack, and the parent activity that the manifest names.
package androidx.core.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class TaskStackBuilder private constructor(private val context: Context) {
    private val intents = ArrayList<Intent>()

    fun addNextIntent(intent: Intent): TaskStackBuilder = apply { intents.add(intent) }

    fun addNextIntentWithParentStack(intent: Intent): TaskStackBuilder = apply {
        val parents = ArrayList<Intent>()
        var parent = intent.component?.let { NavUtils.getParentActivityIntent(context, it) }
        while (parent != null) {
            parents.add(0, parent)
            parent = parent.component?.let { NavUtils.getParentActivityIntent(context, it) }
        }
        intents.addAll(parents)
        intents.add(intent)
    }

    fun startActivities() {
        check(intents.isNotEmpty()) { "No intents added to TaskStackBuilder; cannot startActivities" }
        intents[0] = Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivities(intents.toTypedArray())
    }

    companion object {
        @JvmStatic
        fun create(context: Context): TaskStackBuilder = TaskStackBuilder(context)
    }
}

object NavUtils {
    @JvmStatic
    fun getParentActivityIntent(activity: Activity): Intent? =
        getParentActivityIntent(activity, activity.componentName)

    @JvmStatic
    fun getParentActivityIntent(context: Context, component: ComponentName): Intent? {
        // Only the manifest's parentActivityName is read, while AndroidX also falls back to the
        // android.support.PARENT_ACTIVITY meta-data.
        val parent = try {
            context.packageManager.getActivityInfo(component, 0).parentActivityName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return null
        return Intent().setComponent(ComponentName(component.packageName, parent))
    }
}
