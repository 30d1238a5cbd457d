// Stand-in for androidx.fragment: a fragment owns a Lifecycle, a ViewModelStore and a view
// lifecycle (the real androidx.lifecycle library). Its FragmentManager creates its view, puts it in
// its container and moves it through the states of its host.
package androidx.fragment.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras

open class Fragment : LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    internal var manager: FragmentManager? = null
    internal var containerId = 0
    internal var mState = FragmentManager.INITIALIZING
    internal var requestCode = -1

    private val registry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private var viewRegistry: LifecycleRegistry? = null
    private var childManager: FragmentManager? = null

    var arguments: Bundle? = null
    var tag: String? = null
        internal set
    var view: View? = null
        private set

    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore get() = store

    /**
     * Unlike androidx, which gives a SavedStateViewModelFactory and extras that also carry the
     * saved-state owner, the ViewModelStore owner and the arguments, this stub gives
     * AndroidViewModelFactory and extras holding only the application, so createSavedStateHandle()
     * fails for its ViewModels.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)

    override val defaultViewModelCreationExtras: CreationExtras
        get() = MutableCreationExtras().apply {
            set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, requireActivity().application)
        }

    val activity: FragmentActivity? get() = manager?.activity
    val context: Context? get() = activity
    val host: Any? get() = activity
    val parentFragment: Fragment? get() = manager?.parent
    val isAdded: Boolean get() = manager != null && mState > FragmentManager.INITIALIZING
    /** True once a transaction removes the fragment, through its teardown. */
    var isRemoving = false
        internal set
    val isVisible: Boolean get() = isAdded && view?.windowToken != null && view?.visibility == View.VISIBLE
    val resources: Resources get() = requireContext().resources

    /**
     * Each read wraps the view's registry in a new owner object, while androidx returns one owner
     * for the whole life of a view, so two reads here are not the same object.
     */
    val viewLifecycleOwner: LifecycleOwner
        get() {
            val owner = viewRegistry ?: throw IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null")
            return object : LifecycleOwner {
                override val lifecycle: Lifecycle get() = owner
            }
        }

    val parentFragmentManager: FragmentManager
        get() = manager ?: throw IllegalStateException("Fragment $this not associated with a fragment manager.")

    val childFragmentManager: FragmentManager
        get() = childManager ?: FragmentManager(requireActivity(), this).also {
            childManager = it
            it.dispatch(mState)
        }

    fun requireActivity(): FragmentActivity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
    fun requireContext(): Context = requireActivity()
    val layoutInflater: LayoutInflater get() = LayoutInflater.from(requireContext())
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
    fun requireArguments(): Bundle = arguments ?: throw IllegalStateException("Fragment $this does not have any arguments.")
    fun requireParentFragment(): Fragment = parentFragment ?: throw IllegalStateException("Fragment $this is not a child Fragment.")

    fun getString(resId: Int): String = requireContext().getString(resId)
    fun getString(resId: Int, vararg formatArgs: Any?): String = requireContext().getString(resId, *formatArgs)
    fun getText(resId: Int): CharSequence = requireContext().getText(resId)

    fun startActivity(intent: Intent) = requireActivity().startActivity(intent)

    /** The result comes back to this fragment's onActivityResult through its activity. */
    @Suppress("DEPRECATION")
    fun startActivityForResult(intent: Intent, requestCode: Int) {
        this.requestCode = requestCode
        requireActivity().startActivityFromFragment(this, intent, requestCode)
    }

    private val resultLaunchers = HashMap<Int, (Int, Intent?) -> Unit>()

    /** Each launcher starts its contract's intent for a result that comes back to its callback. */
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
        // androidx throws an IllegalStateException when this is called after the fragment is
        // created; this stub takes a registration in any state.
        val code = 0xF000 + resultLaunchers.size
        resultLaunchers[code] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = startActivityForResult(contract.createIntent(requireContext(), input), code)
        }
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val launcher = resultLaunchers[requestCode]
        if (launcher != null) launcher(resultCode, data) else onActivityResult(requestCode, resultCode, data)
    }

    private var userVisible = true

    /** Whether the fragment's page is the one shown; true unless a pager says otherwise. */
    @Deprecated("Use the fragment's lifecycle instead")
    fun getUserVisibleHint(): Boolean = userVisible

    @Deprecated("Use the fragment's lifecycle instead")
    open fun setUserVisibleHint(isVisibleToUser: Boolean) {
        userVisible = isVisibleToUser
    }

    internal var hasOptionsMenu = false

    /** A pager hides the menus of the pages it doesn't show. */
    var isMenuVisible = true
        private set

    /**
     * androidx also invalidates the options menu when this changes on an added, shown fragment
     * with a menu; this stub only stores the value.
     */
    open fun setMenuVisibility(menuVisible: Boolean) {
        isMenuVisible = menuVisible
    }

    /** The menus of this fragment and of its children, as the host's options menu asks for them. */
    internal fun menuFragments(): List<Fragment> =
        if (!isAdded || !isMenuVisible) emptyList()
        else (if (hasOptionsMenu) listOf(this) else emptyList()) + (childManagerOrNull()?.fragments?.flatMap { it.menuFragments() } ?: emptyList())

    private fun childManagerOrNull(): FragmentManager? = childManager

    /**
     * androidx invalidates the menu on any change for an added, shown fragment, turning it off
     * included; here only turning it on does.
     */
    open fun setHasOptionsMenu(hasMenu: Boolean) {
        hasOptionsMenu = hasMenu
        if (hasMenu) activity?.invalidateOptionsMenu()
    }

    open fun onAttach(context: Context) {}
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null
    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {}
    @Deprecated("Use onViewCreated") open fun onActivityCreated(savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroyView() {}
    open fun onDestroy() {}
    open fun onDetach() {}
    open fun onSaveInstanceState(outState: Bundle) {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}
    open fun onOptionsItemSelected(item: MenuItem): Boolean = false
    open fun onDestroyOptionsMenu() {}

    internal fun onCreateLayoutInflater(): LayoutInflater = LayoutInflater.from(requireContext())

    /** Moves this fragment one state at a time up or down to target. */
    internal fun moveTo(target: Int, container: () -> ViewGroup?) {
        while (mState < target) {
            when (mState) {
                FragmentManager.INITIALIZING -> {
                    onAttach(requireContext())
                    // The stub passes null as the saved state here and to the view callbacks,
                    // while androidx passes the saved Bundle when a fragment is restored.
                    onCreate(null)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                }
                FragmentManager.CREATED -> createView(container())
                FragmentManager.VIEW_CREATED -> {
                    onStart()
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                    viewRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_START)
                }
                FragmentManager.STARTED -> {
                    onResume()
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    viewRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                }
            }
            mState++
            childManager?.dispatch(mState)
        }
        while (mState > target) {
            childManager?.dispatch(mState - 1)
            when (mState) {
                FragmentManager.RESUMED -> {
                    viewRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    onPause()
                }
                FragmentManager.STARTED -> {
                    viewRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    onStop()
                }
                FragmentManager.VIEW_CREATED -> destroyView()
                FragmentManager.CREATED -> {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    onDestroy()
                    store.clear()
                    onDetach()
                }
            }
            mState--
        }
    }

    internal open fun createView(container: ViewGroup?) {
        viewRegistry = LifecycleRegistry(this)
        val created = onCreateView(onCreateLayoutInflater(), container, null)
        view = created
        // androidx also sets the view tree's lifecycle, ViewModelStore and saved-state owners on
        // the created view; this stub sets none.
        if (created != null) {
            viewRegistry!!.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
            if (container != null && created.parent == null) container.addView(created)
            onViewCreated(created, null)
        } else {
            viewRegistry = null
        }
        @Suppress("DEPRECATION")
        onActivityCreated(null)
    }

    private fun destroyView() {
        viewRegistry?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        onDestroyView()
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        viewRegistry = null
    }
}

/** Listens on the parent fragment manager for the result set under the key. */
fun Fragment.setFragmentResultListener(requestKey: String, listener: (String, Bundle) -> Unit) =
    parentFragmentManager.setFragmentResultListener(requestKey, this, FragmentResultListener(listener))
