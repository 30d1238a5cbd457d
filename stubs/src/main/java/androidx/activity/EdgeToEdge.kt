// Stand-in for androidx.activity's edge-to-edge helper: the window draws behind the system bars,
// which are made transparent.
@file:JvmName("EdgeToEdge")
package androidx.activity

import android.graphics.Color

@JvmName("enable")
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
