package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.SaveSystem

/** The other names the files give the app component: one object, joined here. */
typealias Launcher = AppComponent
typealias LauncherHost = AppComponent
typealias LauncherCore = AppComponent
typealias App = AppComponent
typealias LauncherApp = AppComponent
typealias HomeContext = AppComponent

class AppComponent(builder: Builder) : AppServices(builder) {
    class Builder(
        private val context: Context,
        private val database: Database,
        private val preferences: SharedPreferences,
        private val saveSystem: SaveSystem
    ) {
        fun context() = context
        fun database() = database
        fun preferences() = preferences
        fun saveSystem() = saveSystem
    }

    val appServices: AppServices get() = this
    val services: AppComponent get() = this

    // region core (home screen)
    private val initializer = Initializer()
    private val layoutMetrics = common.LayoutMetrics(context)
    private val windowHelper = dralalio.launcher.ui.WindowHelper(context)
    private val fabBinder = dralalio.launcher.ui.FabBinder(preferences)
    private val tracker = dralalio.launcher.ui.Tracker()
    private val localeReceiver = dralalio.launcher.ui.LocaleReceiver()
    /** The activity-result and permission listeners that BaseActivity hands its results to. */
    private val activityResults = dralalio.launcher.util.ListenerList<app.launcher.ActivityResultListener>()

    fun context() = context
    fun preferences() = preferences
    fun timeTickReceiver() = timeTickReceiver
    fun permissions() = permissionHelper
    fun activityResults() = activityResults
    fun getInitializer() = initializer
    fun getLayoutMetrics() = layoutMetrics
    fun getWindowHelper() = windowHelper
    fun getFabBinder() = fabBinder
    fun getTracker() = tracker
    fun getLocaleReceiver() = localeReceiver
    fun getScrollbarViewModel() = scrollbarHelper
    fun getBillingManager() = billingManager
    // endregion

    // region dialogs, first start, onboarding, settings
    fun dialogManager() = dialogManager
    fun getDialogHost() = dialogManager
    fun tips() = tipRegistry
    val onboardingFlags by lazy { app.launcher.OnboardingFlags(this, billingManager) }

    init {
        tipRegistry.attach(this)
        // First start: the terms sheet shows until they are accepted; the onboarding tips, and the
        // calendar row's permission tip, queue behind it.
        getInitializer().add {
            if (!app.launcher.FirstStartModel.isAccepted(this)) dialogManager.show(app.launcher.FirstStartModel(this))
            onboardingFlags
            calendarRow
        }
    }
    // endregion

    // region items, lists, screens, database, widgets
    val workspace = app.launcher.Workspace()
    val model = app.launcher.LauncherModel(this)
    val blacklist get() = model.blacklist
    val homeViewModel = app.launcher.HomeViewModel(this)
    private val screenLifecycle = dralalio.launcher.util.ListenerList<app.launcher.ScreenHost.Listener>()
    private val pendingListeners = dralalio.launcher.util.ListenerList<app.launcher.PendingIconListener>()
    internal val screenHost by lazy { app.launcher.ScreenHostController(this).also { it.resetScreen() } }
    @get:JvmName("homeScreenLazy")
    private val homeScreen by lazy { app.launcher.HomeScreen(this, screenHost.fabActions) }
    /** A new one at each load: MostUsedApps reads SHOW_MOST_USED_APPS when it is built. */
    val mostUsedApps get() = app.launcher.MostUsedApps(this)

    fun getHomeScreen() = homeScreen
    fun getFabActions() = screenHost.fabActions
    /** The home list's lifecycle listeners: onAttach, onRefreshItems, onListsChanged. */
    fun getLifecycle() = screenLifecycle
    fun getSettings() = this
    /** Listeners told when an item's icon becomes pending. */
    fun getPendingListeners() = pendingListeners
    fun homeViewModel() = homeViewModel
    val widgetHost = dralalio.launcher.widget.LauncherWidgetHost(this).also { host ->
        getInitializer().add { homeViewModel.items.addAll(host.loadWidgets()) }
    }

    init {
        // The first load of the installed apps, from LauncherApps for every user profile.
        getInitializer().add { app.launcher.RestorePackagesTask(this, launcherAppsCallback) }
    }
    // endregion

    // region notifications, media
    /** The colours media artwork placeholders are drawn in; set before the media cards can exist. */
    val artworkLiveData: androidx.lifecycle.LiveData<app.launcher.ArtworkTheme> =
        androidx.lifecycle.MutableLiveData(app.launcher.ArtworkTheme.of(context))
    private val replyHandler = dralalio.launcher.notification.ReplyHandler(context)
    private val notificationCenter = dralalio.launcher.notification.NotificationCenter(this)

    fun notifications() = notificationCenter
    fun getEventBus() = notificationCenter
    fun replyHandler() = replyHandler
    fun appearance() = this
    fun fonts() = fontManager.fontSet
    // endregion

    // region calendar, installed apps, shortcuts
    /** The user profiles LauncherApps serves, from UserManager. */
    class Users(context: Context) {
        private val userManager = context.getSystemService(Context.USER_SERVICE) as android.os.UserManager
        val allUsers: List<android.os.UserHandle> get() = userManager.userProfiles
        val currentUser: android.os.UserHandle? get() = android.os.Process.myUserHandle()
        fun serialNumber(user: android.os.UserHandle): Long = userManager.getSerialNumberForUser(user)
        fun userFor(serialNumber: Long): android.os.UserHandle? = userManager.getUserForSerialNumber(serialNumber)
    }

    val users = Users(context)
    val launcherAppsCallback = app.launcher.LauncherAppsCallback(this).also { callback ->
        // Batched shortcut changes reload their packages like any other change.
        callback.listener = object : app.launcher.LauncherAppsCallback.UpdateListener {
            override fun onPendingUpdates(queue: dralalio.launcher.util.UpdateQueue<app.launcher.PackageUpdate>) =
                callback.applyChanges(queue, app.launcher.LauncherAppsCallback.ChangeType.ADD)
        }
    }
    private val events by lazy { app.launcher.EventRepository(context, preferences) }
    fun eventRepository() = events
    val calendarRow by lazy { app.launcher.CalendarRow(this) }
    /** settings().tips() is the tips registry, which knows whether tips show. */
    fun settings() = this
    val shortcutManager = dralalio.launcher.shortcut.ShortcutManager(this)
    // endregion

    // region icons, fonts
    class ColorScheme(val background: Int)

    val prefs: SharedPreferences get() = preferences
    val dialogs: dralalio.launcher.dialog.DialogManager get() = dialogManager
    val colorScheme = ColorScheme(context.getColor(dralalio.launcher.R.color.dialog_sheet_background))
    /** Lazy, because the billing manager it asks is declared further down. */
    val fontManager by lazy { dralalio.launcher.text.CustomFontManager(context, preferences, getBillingManager(), ioDispatcher) }

    /** The search bar's icon: its state tells whether a search is loading. */
    class SearchBarIcon {
        private val loading = app.launcher.LoadingState()
        fun getLoadingState() = loading
    }

    private val searchBarIcon = SearchBarIcon()
    fun getSearchBarIcon() = searchBarIcon
    // endregion

    // region weather, billing, purchase
    @get:JvmName("billingManagerProperty")
    val billingManager = app.launcher.BillingManager(context, preferences)
    private val connectivityMonitor = app.launcher.ConnectivityMonitor(context)
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
    val locationManager: android.location.LocationManager = context.getSystemService(android.location.LocationManager::class.java)
    val activityTracker = dralalio.launcher.util.ActivityTracker(context)
    val weatherManager = dralalio.launcher.weather.WeatherManager(this)

    fun billingManager() = billingManager
    fun connectivityMonitor() = connectivityMonitor
    fun json() = json
    fun features() = dralalio.launcher.util.FeatureFlags
    fun analytics() = getTracker()
    // endregion
}
