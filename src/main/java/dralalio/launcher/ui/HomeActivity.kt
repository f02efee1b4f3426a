/*
 * Hosts the launcher's home screen: a scrolling list with its own scrollbar, a large floating
 * button driven by gestures, and scrims behind the system bars. onCreate inflates the layout,
 * wires the controllers, registers the listeners and starts the LiveData observers, and onDestroy
 * undoes each registration. The layoutReady flag stays false until the first global layout. After
 * that, inset changes and vertical layout changes both go through updateInsets, which moves the
 * guidelines, sizes the scrims and re-clips the list. Whether the status bar is hidden is
 * recomputed from a preference, the billing state and a flag each time one of them changes.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.launcher.BillingManager
import common.ContextMenuHelper
import common.HomeController
import common.LayoutMetrics
import common.LayoutState
import common.LocaleIntents
import common.MathUtils
import common.PluginResult
import common.ResourceUtils
import common.ScrollController
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogType
import dralalio.launcher.scrollbar.ScrollbarEntry
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarModel
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.ThemeUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs

/**
 * The activity registers itself for window insets, global and per-view layout, billing state and
 * shared preference changes, so all of these callbacks land on this one instance.
 */
class HomeActivity : BaseActivity(),
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnApplyWindowInsetsListener,
        BillingManager.BillingListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnLayoutChangeListener {

    /**
     * This flag is set only through setHideStatusBar. It forces the status bar hidden in
     * updateStatusBar no matter what the preference says, and it also decides whether
     * systemUiFlags hides the navigation bar.
     */
    private var hideStatusBar: Boolean = false
    /**
     * onCreate assigns this before any listener is registered. Every read uses !!, so touching it
     * before onCreate throws.
     */
    private var layoutMetrics: LayoutMetrics? = null
    /**
     * onWindowFocusChanged keeps this current, and onNewIntent reads it to tell a home press on
     * the visible screen from one that brings the task forward.
     */
    private var windowFocused: Boolean = false
    /**
     * This stays false until the first onGlobalLayout. It stops onApplyWindowInsets and
     * onLayoutChange from running updateInsets before the root view has a measured height.
     */
    private var layoutReady: Boolean = false
    private lateinit var fabController: FabController
    /**
     * setupViews creates this, and onCreate reads its scrollbar model right afterwards.
     */
    lateinit var scrollController: ScrollController
    private lateinit var contextMenuHelper: ContextMenuHelper
    private lateinit var homeController: HomeController

    private lateinit var scrollView: ScrollbarView
    private lateinit var scrollbarHandle: ScrollbarHandle
    private lateinit var largeFab: FloatingActionButton
    private lateinit var topScrim: View
    private lateinit var bottomScrim: View
    private lateinit var topGuideline: Guideline
    private lateinit var bottomGuideline: Guideline
    override lateinit var rootView: ViewGroup
    /**
     * This comes from scrollController, so it exists only after setupViews. observeData pushes
     * items, the allowed flag and the grid size into it.
     */
    lateinit var scrollbarModel: ScrollbarModel

    override val contentView: ViewGroup
        get() = rootView

    /**
     * Without hideStatusBar only the layout flag is set, so content extends under the navigation
     * bar while the bar stays visible. With it, the bar itself is hidden too.
     */
    override val systemUiFlags: Int
        get() = if (hideStatusBar) View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        else View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    override val dialogType: DialogType
        get() = DialogType.HOME

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        this.rootView = this.findViewById(R.id.root_view)
        this.scrollView = this.rootView.findViewById(R.id.scroll_view)
        this.scrollbarHandle = this.rootView.findViewById(R.id.scrollbar_handle)
        val recyclerView = this.scrollView.findViewById(R.id.recycler_view) as RecyclerView
        this.largeFab = this.rootView.findViewById(R.id.large_fab)
        this.topGuideline = this.rootView.findViewById(R.id.guideline_top)
        this.bottomGuideline = this.rootView.findViewById(R.id.guideline_bottom)
        // Tap, long press and upward fling on the large button are forwarded to the fab actions.
        // The other callbacks return false.
        val gestureHandler = GestureDetector(this, object : GestureDetector.OnGestureListener {
            override fun onShowPress(event: MotionEvent) {
            }

            override fun onDown(event: MotionEvent): Boolean {
                return false
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                if (!this@HomeActivity.isDestroyed) {
                    this@HomeActivity.appComponent.getFabActions().onFabTap(this@HomeActivity.largeFab)
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {
                this@HomeActivity.appComponent.getFabActions().onFabLongPress(this@HomeActivity.largeFab)
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // only an upward fling that is more vertical than horizontal
                return velocityY < 0.0f && -velocityY > abs(velocityX) && !this@HomeActivity.isDestroyed && this@HomeActivity.appComponent.getFabActions().onFabSwipe(this@HomeActivity.largeFab)
            }
        })
        gestureHandler.setIsLongpressEnabled(true)
        // The listener returns false after feeding the detector, so the button's own touch
        // handling still receives every event.
        this.largeFab.setOnTouchListener(GestureTouchListener(gestureHandler))
        this.topScrim = this.rootView.findViewById(R.id.scrim_view_top)
        this.bottomScrim = this.rootView.findViewById(R.id.scrim_view_bottom)
        this.initScrims(this.topScrim, this.bottomScrim)
        this.fabController = FabController(this, this.appComponent, recyclerView)
        this.scrollController = ScrollController(this.appComponent, recyclerView, this.scrollView, this.scrollbarHandle, this.fabController)
    }

    private fun updateStatusBar() {
        // The expression groups as (preference && billing state) || hideStatusBar. With the
        // preference on but the billing state false, the bar is hidden only if hideStatusBar is
        // true.
        val setHidden = this.appComponent.preferences
                .getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false) &&
                this.appComponent.getBillingManager().getState().isStatusBarHidden() || hideStatusBar
        applySystemUiFlags(setHidden)
    }

    private fun observeData() {
        val data = this.appComponent.getScrollbarViewModel()
        // Null emissions are ignored, so the scrollbar keeps its last items.
        data.getItems().observe(this, Observer<List<ScrollbarEntry.Item>> { list -> if (list != null) this.scrollbarModel.setItems(list) })
        data.getAllowed().observe(this, Observer<Boolean> {
            if (it != null) {
                this.scrollbarModel.setAllowed(it)
            }
        })
        this.appComponent.getFabBinder().bind(this, this.largeFab)
        // Each new LayoutState resizes the scrollbar grid, repositions the button through
        // fabController and resizes the button itself.
        this.appComponent.getWindowHelper().getSizeLiveData().observe(this, Observer<LayoutState> {
            if (it != null) {
                this.scrollbarModel.setLayout(it.columns, it.rows)
                this.fabController.update(it)
                this.appComponent.getFabBinder().updateFabSize(this.largeFab, it)
            }
        })
        val home = this.appComponent.getHomeScreen().getViewModel()
        home.nightModeState.observe(this, Observer<Boolean> {
            if (it != null) {
                this.scrollController.setScrollEnabled(it)
            }
        })
        // attach runs after all observers are registered, so emissions it triggers find them in
        // place.
        home.attach(this)
    }

    private fun setRotationAllowed(allowed: Boolean) {
        // NOSENSOR stops the screen from following the device sensor when rotation is not allowed.
        // UNSPECIFIED leaves the choice to the system.
        requestedOrientation = if (allowed) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    /**
     * The bar heights come from layoutMetrics, which onApplyWindowInsets refreshes. The guidelines
     * are reassigned only when their value actually differs.
     */
    private fun updateInsets() {
        val statusBarHeight = this.layoutMetrics!!.statusBarHeight()
        val navigationBarHeight = this.layoutMetrics!!.navigationBarHeight()
        val topParams = this.topGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (topParams.guideBegin != statusBarHeight) {
            topParams.guideBegin = this.layoutMetrics!!.statusBarHeight()
            this.topGuideline.layoutParams = topParams
        }
        val bottomParams = this.bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (bottomParams.guideEnd != navigationBarHeight) {
            bottomParams.guideEnd = this.layoutMetrics!!.navigationBarHeight()
            this.bottomGuideline.layoutParams = bottomParams
        }
        // With a navigation bar of 48 px and density 2.75, this is 48 + 22 = 70 before it goes
        // through MathUtils.clamp with maxBottomScrimHeight.
        val bottomScrimHeight = MathUtils.clamp(navigationBarHeight + (8.0f * this.layoutMetrics!!.density()).toInt(), this.layoutMetrics!!.maxBottomScrimHeight())
        // A 24 px status bar gives 60 before it goes through MathUtils.clamp with maxTopScrimHeight.
        val topScrimHeight = MathUtils.clamp((2.5 * statusBarHeight.toDouble()).toInt(), this.layoutMetrics!!.maxTopScrimHeight())
        // The scroll controller receives the clamped bottom scrim height, not the raw navigation
        // bar height.
        this.scrollController.updateLayout(statusBarHeight, bottomScrimHeight)
        val topScrimParams = this.topScrim.layoutParams
        topScrimParams.height = topScrimHeight
        this.topScrim.layoutParams = topScrimParams
        // The comparison is strict, so a navigation bar exactly as tall as the dimension counts as
        // short: its scrim is removed with GONE and no bottom inset is given.
        val isTallNavBar = navigationBarHeight > ResourceUtils.getDimenPixels(this, R.dimen.max_gesture_nav_bar_size)
        this.bottomScrim.setVisibility(if (isTallNavBar) View.VISIBLE else View.GONE)
        if (isTallNavBar) {
            val bottomScrimParams = this.bottomScrim.layoutParams
            bottomScrimParams.height = bottomScrimHeight
            this.bottomScrim.layoutParams = bottomScrimParams
        }
        // The top inset is one and a half status bars, so 24 px becomes 36. The bottom inset is
        // the scrim height only for a tall navigation bar, otherwise 0.
        this.scrollView.setInsets((1.5f * statusBarHeight.toFloat()).toInt(), if (isTallNavBar) bottomScrimHeight else 0)
        // rootView.height is meaningful only after layout, which is why layoutReady gates every
        // call to this method.
        this.layoutMetrics!!.setScreenHeight(this.rootView.height)
        // The button is positioned first because updateClipBounds reads fab.y.
        this.fabController.updateFabPosition()
        this.updateClipBounds()
        this.rootView.requestLayout()
        this.rootView.invalidate()
    }

    fun openSettings() {
        // The flag is written only the first time. apply() commits in the background.
        if (!this.appComponent.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            val editor = this.appComponent.preferences.edit()
            editor.putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
            editor.apply()
        }
        this.appComponent.getTracker().track("hsi_open_settings")
        this.startActivity(Intent(this, SettingsActivity::class.java))
        // Calling this right after startActivity makes Settings slide up from the bottom.
        this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    fun setHideStatusBar(hidden: Boolean) {
        this.hideStatusBar = hidden
        // The flag is stored before updateStatusBar runs, because that method reads it.
        this.applyStatusBarHidden(hidden)
        this.updateStatusBar()
    }

    fun getWindowToken(): IBinder? {
        // peekDecorView does not create the decor view, so this returns null until the window
        // exists.
        val view = this.window.peekDecorView()
        return if (view != null) view.windowToken else null
    }

    fun getContextMenuHelper(): ContextMenuHelper {
        return contextMenuHelper
    }

    override fun onMenuKey(): Boolean {
        // The base class gets the key first. The home menu opens only if the base class did not
        // handle it.
        if (super.onMenuKey()) {
            return true
        }
        this.homeController.openMenu()
        return true
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        // layoutMetrics.updateInsets runs on every call while the activity is alive, so the
        // metrics stay current even before layout is ready. The heavier activity-level
        // updateInsets runs only when the metrics report a change and layoutReady is true. The
        // insets are returned unconsumed.
        if (!this.isDestroyed && this.layoutMetrics!!.updateInsets(windowInsets) && this.layoutReady) {
            this.updateInsets()
        }
        return windowInsets
    }

    override fun onAttachedToWindow() {
        // The token can still be null here. onGlobalLayout tries again once layout has happened.
        val windowToken = this.getWindowToken()
        if (windowToken != null) {
            this.appComponent.getWindowHelper().setWindowToken(windowToken)
            return
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is resolved and set before setContentView so the inflated views pick it up.
        ThemeUtils.apply(this.resources)
        this.setRotationAllowed(this.resources.getBoolean(R.bool.allow_rotation))
        this.setTheme(this.appComponent.getWindowHelper().getThemeRes())
        this.setContentView(R.layout.home_activity)
        this.homeController = HomeController(this, this.appComponent)
        this.layoutMetrics = this.appComponent.getLayoutMetrics()
        this.setupViews()
        // This must follow setupViews, which creates scrollController.
        this.scrollbarModel = this.scrollController.getScrollbarModel()
        this.contextMenuHelper = ContextMenuHelper(this.appComponent, this)
        // This pairs with removeScrollbar in onDestroy.
        this.layoutMetrics!!.applyScrollbar(this.scrollbarModel, false)
        this.rootView.setOnApplyWindowInsetsListener(this)
        this.rootView.addOnLayoutChangeListener(this)
        this.rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        this.observeData()
        // The preference and billing listeners registered here are removed in onDestroy.
        this.appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
        this.appComponent.getBillingManager().addListener(this, false)
        this.appComponent.getInitializer().init(this.appComponent)
        // The first status bar update runs after the billing listener is attached, so later
        // billing changes also reach updateStatusBar.
        this.updateStatusBar()
        this.homeController.onCreateController()
        // Each PluginResult is dispatched with this activity and then finishes it.
        this.appComponent.getFabActions().getEvents().observe(this, object : Observer<PluginResult> {
            override fun onChanged(result: PluginResult) {
                result.dispatch(this@HomeActivity)
                this@HomeActivity.finish()
            }
        })
        // Registers the locale receiver only when the action is EDIT_SETTING and
        // LocaleIntents.dropUnreadableExtras returns false.
        if (!(this.intent.action != LocaleIntents.ACTION_EDIT_SETTING || LocaleIntents.dropUnreadableExtras(this.intent))) {
            this.appComponent.getLocaleReceiver().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs after super.onDestroy and releases what onCreate set up.
        this.scrollController.release()
        this.appComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
        this.appComponent.getBillingManager().removeListener(this)
        this.layoutMetrics!!.removeScrollbar(this.scrollbarModel)
        this.homeController.onDestroyController()
    }

    override fun onGlobalLayout() {
        // The listener removes itself, so this body runs only once. Later changes arrive through
        // onLayoutChange and onApplyWindowInsets.
        this.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        this.layoutReady = true
        // layoutReady is set even if the activity is already destroyed. Only the inset work is
        // skipped then.
        if (!this.isDestroyed) {
            this.updateInsets()
            val windowToken = this.getWindowToken()
            if (windowToken != null) {
                this.appComponent.getWindowHelper().setWindowToken(windowToken)
                return
            }
        }
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Only vertical changes count. A width-only change such as a horizontal resize does not
        // recompute the insets.
        if (this.layoutReady && (top != oldTop || bottom != oldBottom)) {
            this.updateInsets()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only ACTION_MAIN intents are handled. Intents with other actions, or with no categories,
        // change nothing.
        if (Intent.ACTION_MAIN == intent.action) {
            val categories = intent.categories
            if (categories != null) {
                if (categories.contains(Intent.CATEGORY_HOME)) {
                    // The second argument is true only when the window has focus and
                    // FLAG_ACTIVITY_BROUGHT_TO_FRONT is clear in the intent flags.
                    this.homeController.onHomeIntent(this, this.windowFocused && intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                } else if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    this.homeController.onLauncherIntent()
                }
            }
        }
    }

    override fun onPause() {
        // The dialog is cleared before the base pause. onResume shows whatever is pending.
        this.appComponent.getDialogHost().setDialog(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.appComponent.getDialogHost().showPending()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Any other key, including a null one, is ignored.
        if ("dralalio.launcher.key.HIDE_STATUS_BAR" == key) {
            this.updateStatusBar()
        }
    }

    override fun onStart() {
        super.onStart()
        this.homeController.onStartController()
    }

    override fun onStop() {
        super.onStop()
        this.homeController.onStopController()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        this.windowFocused = hasFocus
    }

    /**
     * The billing state is part of the condition in updateStatusBar, so a change in it recomputes
     * whether the bar is hidden.
     */
    override fun onSettingsChanged(state: BillingManager.BillingState) {
        this.updateStatusBar()
    }

    /**
     * While the button is visible the list is clipped at its vertical middle. Otherwise a null
     * Rect removes the clip.
     */
    fun updateClipBounds() {
        var clipBounds: Rect? = null
        if (this.fabController.isFabVisible()) {
            val fab = this.fabController.getView()
            // With fab.y 1800 and height 168, the clip ends at 1884. Content below the FAB's
            // vertical middle is hidden.
            val fabMid = (fab.y + (fab.height.toFloat() / 2.0f)).toInt()
            clipBounds = Rect(0, 0, this.scrollView.width, fabMid)
        }
        this.scrollView.setClipBounds(clipBounds)
    }

    /**
     * This wraps the detector so it sees every touch on the button without consuming any of them.
     */
    private class GestureTouchListener(private val gestureHandler: GestureDetector) : View.OnTouchListener {

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            this.gestureHandler.onTouchEvent(event)
            return false
        }
    }
}
