// Stand-in for androidx.fragment's FragmentManager and FragmentTransaction: it keeps the added
// fragments, runs committed transactions on the main thread and moves each fragment to its host's
// state (the activity's, or the parent fragment's for a child manager).
package androidx.fragment.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

class FragmentManager internal constructor(internal val activity: FragmentActivity, internal val parent: Fragment?) {
    private val added = ArrayList<Fragment>()
    private val pending = ArrayList<FragmentTransaction>()
    private var hostState = INITIALIZING
    private val resultListeners = HashMap<String, FragmentResultListener>()

    val fragments: List<Fragment> get() = ArrayList(added)

    fun beginTransaction(): FragmentTransaction = FragmentTransaction(this)

    fun findFragmentByTag(tag: String?): Fragment? = added.lastOrNull { it.tag == tag }

    fun findFragmentById(id: Int): Fragment? = added.lastOrNull { it.containerId == id }

    fun executePendingTransactions(): Boolean {
        val any = pending.isNotEmpty()
        while (pending.isNotEmpty()) pending.removeAt(0).run()
        return any
    }

    fun setFragmentResult(requestKey: String, result: Bundle) {
        resultListeners[requestKey]?.onFragmentResult(requestKey, result)
    }

    /**
     * The owner is ignored: androidx delivers only while the owner is at least STARTED, keeps a
     * result set before any listener and drops the listener on destroy; here a result with no
     * listener is lost.
     */
    fun setFragmentResultListener(requestKey: String, owner: androidx.lifecycle.LifecycleOwner, listener: FragmentResultListener) {
        resultListeners[requestKey] = listener
    }

    internal fun schedule(transaction: FragmentTransaction) {
        pending.add(transaction)
        Handler(Looper.getMainLooper()).post { executePendingTransactions() }
    }

    private fun container(fragment: Fragment): ViewGroup? {
        if (fragment.containerId == 0) return null
        val root = parent?.view ?: activity.window?.decorView
        return root?.findViewById(fragment.containerId)
            ?: throw IllegalArgumentException("No view found for id 0x${Integer.toHexString(fragment.containerId)} for fragment $fragment")
    }

    internal fun add(fragment: Fragment, containerId: Int, tag: String?) {
        fragment.manager = this
        fragment.containerId = containerId
        if (tag != null) fragment.tag = tag
        added.add(fragment)
        fragment.moveTo(hostState) { container(fragment) }
    }

    internal fun remove(fragment: Fragment) {
        if (!added.remove(fragment)) return
        fragment.isRemoving = true
        fragment.moveTo(INITIALIZING) { null }
        fragment.manager = null
    }

    internal fun replace(containerId: Int, fragment: Fragment, tag: String?) {
        added.filter { it.containerId == containerId }.forEach { remove(it) }
        add(fragment, containerId, tag)
    }

    /** Called as the host moves; fragments follow it up and down. */
    internal fun dispatch(state: Int) {
        hostState = state
        for (fragment in ArrayList(added)) fragment.moveTo(state) { container(fragment) }
    }

    companion object {
        internal const val INITIALIZING = 0
        internal const val CREATED = 1
        internal const val VIEW_CREATED = 2
        internal const val STARTED = 3
        internal const val RESUMED = 4
    }
}

fun interface FragmentResultListener {
    fun onFragmentResult(requestKey: String, result: Bundle)
}

class FragmentTransaction internal constructor(private val manager: FragmentManager) {
    private val ops = ArrayList<() -> Unit>()

    /** As in androidx, the fragment knows its manager once the transaction holds it, before the commit runs. */
    fun add(fragment: Fragment, tag: String?): FragmentTransaction = apply {
        fragment.manager = manager
        ops.add { manager.add(fragment, 0, tag) }
    }
    fun add(containerViewId: Int, fragment: Fragment): FragmentTransaction = add(containerViewId, fragment, null)
    fun add(containerViewId: Int, fragment: Fragment, tag: String?): FragmentTransaction =
        apply { ops.add { manager.add(fragment, containerViewId, tag) } }
    fun replace(containerViewId: Int, fragment: Fragment): FragmentTransaction = replace(containerViewId, fragment, null)
    fun replace(containerViewId: Int, fragment: Fragment, tag: String?): FragmentTransaction =
        apply { ops.add { manager.replace(containerViewId, fragment, tag) } }
    fun remove(fragment: Fragment): FragmentTransaction = apply { ops.add { manager.remove(fragment) } }

    internal fun run() = ops.forEach { it() }

    /**
     * androidx returns -1 for a transaction not added to the back stack; this stub always returns
     * 0.
     */
    fun commit(): Int {
        manager.schedule(this)
        return 0
    }

    fun commitAllowingStateLoss(): Int = commit()

    /**
     * androidx runs only this transaction at once and leaves earlier commits pending; this stub
     * runs those first.
     */
    fun commitNow() {
        manager.executePendingTransactions()
        run()
    }
}
