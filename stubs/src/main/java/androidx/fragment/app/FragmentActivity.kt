// Stand-in for androidx.fragment's FragmentActivity: it owns the top FragmentManager and moves it
// with its own lifecycle.
package androidx.fragment.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity() {
    val supportFragmentManager: FragmentManager by lazy { FragmentManager(this, null) }
    private var fragmentForResult: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.dispatch(FragmentManager.CREATED)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        supportFragmentManager.dispatch(FragmentManager.VIEW_CREATED)
    }

    override fun onStart() {
        super.onStart()
        supportFragmentManager.executePendingTransactions()
        supportFragmentManager.dispatch(FragmentManager.STARTED)
    }

    override fun onResume() {
        super.onResume()
        supportFragmentManager.dispatch(FragmentManager.RESUMED)
    }

    override fun onPause() {
        supportFragmentManager.dispatch(FragmentManager.STARTED)
        super.onPause()
    }

    override fun onStop() {
        supportFragmentManager.dispatch(FragmentManager.VIEW_CREATED)
        super.onStop()
    }

    override fun onDestroy() {
        supportFragmentManager.dispatch(FragmentManager.INITIALIZING)
        super.onDestroy()
    }

    private fun menuFragments() = supportFragmentManager.fragments.flatMap { it.menuFragments() }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        val shown = super.onCreateOptionsMenu(menu)
        val fragments = menuFragments()
        fragments.forEach { it.onCreateOptionsMenu(menu, menuInflater) }
        return shown || fragments.isNotEmpty()
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean =
        super.onOptionsItemSelected(item) || menuFragments().any { it.onOptionsItemSelected(item) }

    @Suppress("DEPRECATION")
    internal fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int) {
        // Only one fragment waits for a result here: a second call before the result arrives
        // replaces the first, whereas androidx keeps each pending request apart.
        fragmentForResult = fragment
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = fragmentForResult?.takeIf { it.requestCode == requestCode }
        fragmentForResult = null
        fragment?.dispatchActivityResult(requestCode, resultCode, data)
    }
}
