/*
 * Connects the system LauncherApps service to the launcher host. It registers itself as a
 * LauncherApps callback when constructed and unregisters in onTerminate. Package events become
 * PackageUpdate lists tagged with the user's serial number, and applyChanges turns them into the
 * task that matches their ChangeType. Shortcut change events follow a separate path: they collect
 * in pendingUpdates and reach listener in one batch after a 1000ms delay. The query helpers loop
 * over host.users.allUsers and turn SecurityException and IllegalStateException into empty lists
 * or null.
 */
package app.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.core.Releasable
import dralalio.launcher.icon.IconCache
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.shortcut.config.ActivityShortcut
import dralalio.launcher.shortcut.config.ResolvedShortcut
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.UpdateQueue

/**
 * Handle system callbacks and utility methods relating to [LauncherApps].
 */
class LauncherAppsCallback(
    private val host: LauncherHost
) : LauncherApps.Callback(),
    Releasable {

    /**
     * Receives the [PackageUpdate]s collected from shortcut changes.
     */
    interface UpdateListener {
        /**
         * Called from the delayed runnable with every update gathered in the current window; the
         * field holding the queue is cleared right after this returns.
         */
        fun onPendingUpdates(queue: UpdateQueue<PackageUpdate>)
    }

    /** Dynamic, pinned and manifest shortcuts. */
    private val defaultQueryFlags = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
        LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED or
        LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST

    /**
     * Read once from the host; it is used for the system service lookup and for error toasts.
     */
    private val context: Context = host.context
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Non-null only while a batching window is open: created on the first shortcut change and
     * reset to null when the delayed delivery runs.
     */
    private var pendingUpdates: UpdateQueue<PackageUpdate>? = null

    /**
     * Receives batched shortcut changes.
     */
    var listener: UpdateListener? = null
    /**
     * One-shot switch: when true, the next onPackagesAvailable clears it and runs
     * RestorePackagesTask instead of dispatching ADD updates.
     */
    var ignoreAvailable = false

    /**
     * Registering in init means callbacks can arrive as soon as construction finishes; onTerminate
     * undoes the LauncherApps registration.
     */
    init {
        host.addListener(this)
        launcherApps.registerCallback(this)
    }

    override fun onTerminate() {
        // Unregister failures are only logged, so termination carries on.
        try {
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }

    /** @return all [LauncherActivityInfo] of the given package name for all [UserHandle]s. */
    fun activityListForUsers(packageName: String? = null): List<LauncherActivityInfo> {
        val users = host.users.allUsers
        // With one user this skips flatMap; with two users the lists are concatenated in allUsers
        // order.
        return if (users.size == 1) getActivityList(packageName, users.first())
        else users.flatMap { getActivityList(packageName, it) }
    }

    /** @return all [LauncherActivityInfo] for the given package name. */
    fun getActivityList(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> =
        user?.let { launcherApps.getActivityList(packageName, it) } ?: emptyList()

    /**
     * Lists the target package's activities for the target's user and returns the one whose
     * component equals the target's; a null user gives an empty list, so the result is null.
     */
    fun findActivityInfo(target: ActivityTarget): LauncherActivityInfo? =
        target.componentName.run {
            getActivityList(packageName, target.user).firstOrNull { info -> info.componentName == this }
        }

    /**
     * Starts the task for the given change [type].
     */
    fun applyChanges(
        updates: List<PackageUpdate>,
        type: ChangeType
    ) {
        // Only the task object is built here, and the result is neither kept nor returned. Any
        // work must therefore start from the task's constructor.
        when (type) {
            ChangeType.ADD -> AddUpdateTask(host, this, updates)
            ChangeType.REMOVE_DISABLE -> RemoveDisableTask(host, updates)
            ChangeType.REMOVE_HIDE -> RemoveHideTask(host, updates)
            ChangeType.REMOVE_DELETE -> RemoveDeleteTask(host, updates)
        }
    }

    /**
     * Sets the pinned state of the shortcut.
     */
    fun pinShortcut(
        filter: PackageUserFilter,
        id: String,
        isPinned: Boolean
    ) {
        val packageName = filter.packageName
        val user = filter.user ?: return
        // pinShortcuts replaces the whole pinned set of a package, so the current pinned ids are
        // rebuilt first. Example: pinned [a, b], pinning c sends [a, b, c], while unpinning a
        // sends [b].
        val shortcutIds = getPinnedShortcuts(packageName, user)
            .mapTo(ArrayList()) { it.id }

        if (isPinned) shortcutIds.add(id)
        else shortcutIds.remove(id)

        // Failures leave the pinned set as it was and are not reported to the caller.
        try {
            launcherApps.pinShortcuts(packageName, shortcutIds, user)
        } catch (e: SecurityException) {
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Start the shortcut with the provided data.
     *
     * @return true if the shortcut was started successfully, false if there was an exception
     * thrown.
     */
    fun startShortcut(
        packageName: String?,
        id: String?,
        sourceBounds: Rect?,
        startActivityOptions: Bundle?,
        user: UserHandle
    ): Boolean = try {
        // Each of the three caught exception types reports through AppLogger.showShortcutError and
        // yields false; any other exception propagates.
        launcherApps.startShortcut(packageName, id, sourceBounds, startActivityOptions, user)
        true
    } catch (e: SecurityException) {
        AppLogger.showShortcutError(context)
        false
    } catch (e: IllegalStateException) {
        AppLogger.showShortcutError(context)
        false
    } catch (e: ActivityNotFoundException) {
        AppLogger.showShortcutError(context)
        false
    }

    /**
     * Start the main activity for the provided data.
     */
    fun startActivity(
        target: ActivityTarget,
        sourceBounds: Rect?,
        opts: Bundle?
    ) = launcherApps.startMainActivity(
        target.componentName,
        target.user,
        sourceBounds,
        opts
    )

    /**
     * Starts the app details activity for the provided data.
     */
    fun startAppDetails(
        target: ActivityTarget,
        sourceBounds: Rect?,
        opts: Bundle?
    ) = try {
        // ActivityNotFoundException is caught before the general Exception so it gets its own
        // message; every other failure shows the generic error toast.
        launcherApps.startAppDetailsActivity(
            target.componentName,
            target.user,
            sourceBounds,
            opts
        )
    } catch (e: ActivityNotFoundException) {
        AppLogger.showAppDetailsError(context)
    } catch (e: Exception) {
        Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
    }

    /**
     * Query shortcuts with the given flags. Package, activity and ids only restrict the query
     * when [packageName] is set.
     */
    private fun queryShortcuts(
        queryFlags: Int,
        packageName: String?,
        user: UserHandle,
        activity: ComponentName? = null,
        ids: List<String>? = null
    ): List<ShortcutItem> {
        val query = LauncherApps.ShortcutQuery().apply {
            setQueryFlags(queryFlags)
            // With a null packageName, activity and ids are never applied, so the query spans
            // every package of the user.
            if (packageName != null) {
                setPackage(packageName)
                setActivity(activity)
                setShortcutIds(ids)
            }
        }

        // Both failure types become null, which the return below turns into an empty list.
        val shortcuts = try {
            launcherApps.getShortcuts(query, user)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        }

        // Each ShortcutInfo is wrapped together with the host and this callback.
        return shortcuts?.map { info -> ShortcutInfoItem(host, this, info) }.orEmpty()
    }

    /**
     * Return current shortcuts for the provided [user].
     */
    fun getShortcutsForUser(user: UserHandle): List<ShortcutItem> =
        queryShortcuts(defaultQueryFlags, null, user)

    /**
     * Return current shortcuts by package name for the provided [user].
     */
    fun getShortcutsForPackage(packageName: String?, user: UserHandle): List<ShortcutItem> =
        queryShortcuts(defaultQueryFlags, packageName, user)

    /**
     * Return the first shortcut with the given [packageName] and id for the provided [user].
     */
    fun getShortcutInfo(
        packageName: String?,
        user: UserHandle?,
        shortcutId: String
    ): ShortcutItem? = user?.let {
        // A null user returns null without querying. The ids only narrow the query when
        // packageName is set, so with a null package this returns the user's first shortcut of any
        // id.
        queryShortcuts(defaultQueryFlags, packageName, it, ids = listOf(shortcutId)).firstOrNull()
    }

    /** @return All shortcuts of all users, with key fields only. */
    val allShortcutKeys: List<ShortcutItem>
        get() {
            // Key-fields-only results carry less data than allShortcuts, which uses the same flags
            // without this one.
            val queryFlags = defaultQueryFlags or LauncherApps.ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY

            val users = host.users.allUsers
            // Same single-user shortcut as activityListForUsers; otherwise the results are
            // concatenated per user.
            return if (users.size == 1) {
                queryShortcuts(queryFlags, null, users.first())
            } else {
                users.flatMap { queryShortcuts(queryFlags, null, it) }
            }
        }

    /** @return All shortcuts of all users. */
    val allShortcuts: List<ShortcutItem>
        get() {
            val queryFlags = defaultQueryFlags

            val users = host.users.allUsers
            return if (users.size == 1) {
                queryShortcuts(queryFlags, null, users.first())
            } else {
                users.flatMap { queryShortcuts(queryFlags, null, it) }
            }
        }

    /**
     * Return all pinned shortcuts by the given [packageName] for the provided [user].
     */
    fun getPinnedShortcuts(packageName: String?, user: UserHandle): List<ShortcutItem> =
        queryShortcuts(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)

    /**
     * Only SecurityException is caught and mapped to null.
     */
    fun getShortcutConfigIntent(activityInfo: LauncherActivityInfo): IntentSender? = try {
        launcherApps.getShortcutConfigActivityIntent(activityInfo)
    } catch (e: SecurityException) {
        null
    }

    /**
     * Return shortcuts and associated activities according to the provided
     * [PackageUserFilter]s.
     */
    fun getShortcutActivities(
        filter: PackageUserFilter?,
        iconCache: IconCache
    ): List<ShortcutEntry> = when {
        FeatureFlags.useLauncherApps -> {
            val currentUser: UserHandle? = host.users.currentUser
            val shortcuts = mutableListOf<ShortcutEntry>()
            val searchPackage = filter?.packageName
            // A null filter covers every user, and a filter with a null user covers none. Apps of
            // non-current users appear only if they target Android O or higher.
            val users = if (filter == null) host.users.allUsers
            else filter.user?.let { listOf(it) } ?: emptyList()
            users.forEach { user ->
                val isCurrent = currentUser == user
                // index restarts at 0 for each user, so two users with three entries each both get
                // indices 0 to 2.
                launcherApps.getShortcutConfigActivityList(searchPackage, user).forEachIndexed { index, item ->
                    if (isCurrent || item.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                        shortcuts += ActivityShortcut(host, item, index, iconCache)
                    }
                }
            }
            shortcuts
        }
        // Fallback through PackageManager, taken only for a null filter or a filter on the current
        // user; other users get an empty list.
        filter == null || filter.user == host.users.currentUser -> {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
            val list = pm.queryIntentActivities(intent, 0)
            val shortcuts = mutableListOf<ShortcutEntry>()
            list.forEachIndexed { index, item ->
                if (filter == null || filter.packageName == item.activityInfo.packageName) {
                    shortcuts += ResolvedShortcut(host, item.activityInfo, pm, index, iconCache)
                }
            }
            shortcuts
        }

        else -> emptyList()
    }

    /**
     * Returns the icon of the provided [shortcutInfo].
     */
    fun getShortcutIcon(shortcutInfo: ShortcutInfo, density: Int): Drawable? = try {
        // Any exception yields null, so callers must handle a missing icon.
        launcherApps.getShortcutIconDrawable(shortcutInfo, density)
    } catch (e: Exception) {
        null
    }

    /**
     * Check whether or not the App Launcher service is able to manage shortcuts.
     */
    fun hasShortcutHostPermission(): Boolean = when {
        // When the flag is off, no system call is made and the permission is assumed.
        FeatureFlags.useShortcutHost ->
            try {
                launcherApps.hasShortcutHostPermission()
            } catch (e: SecurityException) {
                AppLogger.logException(e, "Failed to make shortcut manager call")
                false
            } catch (e: IllegalStateException) {
                AppLogger.logException(e, "Failed to make shortcut manager call")
                false
            }
        else -> true
    }

    /**
     * Checks package and/or [ShortcutInfo] changes emitted by the system and dispatches
     * the relevant [PackageUpdate]s.
     */

    private fun dispatchChange(
        update: PackageUpdate,
        type: ChangeType
    ) = applyChanges(listOf(update), type)

    /**
     * The serial number is looked up once, and every package in the batch shares it.
     */
    private fun dispatchPackages(
        packageNames: Array<String>,
        user: UserHandle,
        type: ChangeType
    ) {
        val serialNumber = host.users.serialNumber(user)
        val updates = UpdateQueue<PackageUpdate>(packageNames.size)
        packageNames
            .forEach { packageName ->
                updates += PackageUpdate(packageName, serialNumber)
            }
        applyChanges(updates, type)
    }

    /**
     * ADD serves added, changed, available, suspended and unsuspended packages; REMOVE_HIDE serves
     * removed ones.
     */
    enum class ChangeType { ADD, REMOVE_DISABLE, REMOVE_HIDE, REMOVE_DELETE }

    /**
     * Dispatches a [ChangeType.ADD] update for the added package.
     */
    override fun onPackageAdded(packageName: String, user: UserHandle) {
        val update = PackageUpdate(
            packageName,
            host.users.serialNumber(user)
        )
        dispatchChange(update, ChangeType.ADD)
    }

    /**
     * Dispatches a [ChangeType.ADD] update for the changed package.
     */
    override fun onPackageChanged(
        packageName: String,
        user: UserHandle
    ) {
        // A changed package is handled like an added one, so its entries are processed again.
        val update = PackageUpdate(
            packageName,
            host.users.serialNumber(user)
        )
        dispatchChange(update, ChangeType.ADD)
    }

    /**
     * Dispatches a [ChangeType.REMOVE_HIDE] update for the removed package.
     */
    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        // A removed package is dispatched as REMOVE_HIDE.
        val update = PackageUpdate(
            packageName,
            host.users.serialNumber(user)
        )
        dispatchChange(update, ChangeType.REMOVE_HIDE)
    }

    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        when {
            // The flag is cleared before the task is created, so only one availability event is
            // diverted.
            ignoreAvailable -> {
                ignoreAvailable = false
                RestorePackagesTask(host, this)
            }

            else -> {
                dispatchPackages(packageNames, user, ChangeType.ADD)
            }
        }
    }

    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        // Suspension is dispatched as ADD, so the packages are processed again in their new state.
        dispatchPackages(packageNames, user, ChangeType.ADD)
    }

    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
    }

    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        // Unsuspension is dispatched as ADD, the same as suspension.
        dispatchPackages(packageNames, user, ChangeType.ADD)
    }

    override fun onShortcutsChanged(
        packageName: String,
        shortcuts: List<ShortcutInfo>,
        user: UserHandle
    ) {
        super.onShortcutsChanged(packageName, shortcuts, user)
        if (FeatureFlags.useShortcutHost) {
            // Batch up multiple calls separated by 1000ms into a single call
            val updates = pendingUpdates ?: UpdateQueue()

            // Storing the queue opens the window, so later changes before the timer fires join the
            // same batch.
            pendingUpdates = updates
            val update = PackageUpdate(packageName, host.users.serialNumber(user))
            // Only the add that makes the queue's size 1 posts the timer. Example: changes at 0,
            // 300 and 800ms produce one delivery at about 1000ms with all queued updates.
            if (updates.add(update) && updates.size == 1) {
                // Handler() binds to the looper of the thread delivering this callback, so the
                // runnable runs on that thread.
                Handler().postDelayed({
                    // The listener is read when the timer fires; if it is null then, the batch is
                    // dropped because the queue is still cleared.
                    pendingUpdates?.let { updates -> listener?.onPendingUpdates(updates) }
                    pendingUpdates = null
                }, 1000)
            }
        }
    }
}
