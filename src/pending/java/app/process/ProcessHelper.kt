/*
 * Builds F_2.e_2.d_2.a_2.c_2 records for this app's processes, either from ActivityManager's
 * running-process list or from explicit values. getCurrentProcess looks up the current pid among
 * getAppProcesses, and when it is not found it falls back to buildProcessInfo with a name read
 * from Process or Application.
 */
package app.process

import D4.F_2
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessHelper {

    /**
     * Delegates with isDefaultProcess left false.
     */
    fun createProcessInfo(
        processName: String,
        pid: Int,
        importance: Int
    ): F_2.e_2.d_2.a_2.c_2 = buildProcessInfo(processName = processName, pid = pid, importance = importance)

    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false
    ): F_2.e_2.d_2.a_2.c_2 {
        return F_2.e_2.d_2.a_2.c_2.a()
            .e(processName)
            .d(pid)
            .c(importance)
            .b(isDefaultProcess)
            .a()
    }

    fun getAppProcesses(context: Context): List<F_2.e_2.d_2.a_2.c_2> {
        val appUid = context.applicationInfo.uid
        val appProcessName = context.applicationInfo.processName
        // A missing ActivityManager or a null process list yields an empty list. Only entries with
        // this app's uid are kept, and an entry counts as default when its name equals
        // applicationInfo.processName.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == appUid }
            .map { runningProcess ->
                F_2.e_2.d_2.a_2.c_2.a()
                    .e(runningProcess.processName)
                    .d(runningProcess.pid)
                    .c(runningProcess.importance)
                    .b(runningProcess.processName == appProcessName)
                    .a()
            }
    }

    fun getCurrentProcess(context: Context): F_2.e_2.d_2.a_2.c_2 {
        val currentPid = Process.myPid()

        // If no running entry's c() matches the pid, the fallback has importance 0 and is not
        // marked default.
        return getAppProcesses(context).find { it.c() == currentPid }
            ?: buildProcessInfo(processName = currentProcessName(), pid = currentPid)
    }

    /**
     * Returns an empty name below Android P, so the fallback record then has no name.
     */
    private fun currentProcessName(): String = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) Process.myProcessName()
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName().orEmpty()
    else ""
}
