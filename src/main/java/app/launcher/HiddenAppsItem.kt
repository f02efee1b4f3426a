package app.launcher

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.Launcher
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.scrollbar.ScrollbarBuilder

class HiddenAppsItem(launcher: Launcher) : SettingsItemBase(launcher, ItemCategory.BLACKLIST, arrayOf(9), null) {

  private val icon = ItemIcon(context, R.drawable.ic_edit_24dp)

  override fun openSettings(): Boolean {
    launcher.screenHost.currentScreen.openAction(Action.LAUNCH_SETTINGS)
    return true
  }

  override fun openBlacklist(): Boolean {
    // Rows follow the launcher's item comparator, not the stored order of the blacklist's hidden
    // apps.
    val hiddenApps = CollectionUtils.sortedCopy(launcher.model.blacklist.hiddenApps, ItemInfo.getComparator(launcher))
    val builder = ScrollbarBuilder(launcher, hiddenApps.size)
    // A divider, then the blacklist header, come before the rows, so three hidden apps give a
    // built list of five entries.
    builder.add(DividerItem(launcher, launcher.screenHost.currentScreen.columnCount))
    builder.add(HeaderItem(launcher, R.string.category_blacklist))
    for (itemInfo in hiddenApps)
      builder.add(ItemRow(launcher, itemInfo))
    setItems(builder.build())
    // Sections come from the same builder whose output was just set, so scrollbar sections match
    // the shown items.
    scrollbarSections = builder.sections
    return true
  }

  override fun refreshState() {
    super.refreshState()
    // After the base refresh, the screen host is notified so the visible list redraws with the new
    // state.
    launcher.screenHost.notifyDataSetChanged()
  }

  override fun onClick(view: View) {
    super.onClick(view)
    // Base click handling runs first; each click then navigates to a fresh HiddenAppsScreen.
    launcher.screenHost.navigateTo(HiddenAppsScreen(launcher))
  }

  override fun getIcon(): ItemIcon {
    return icon
  }

  override fun getHeader(): SectionHeader {
    return SectionHeader(context.getText(R.string.category_blacklist), order = 1)
  }

  companion object {
    /** Rebuilds the hidden-apps page when it is showing. */
    fun refresh(host: LauncherHost) {
      (host.screenHost.currentScreen as? HiddenAppsItem)?.refreshState()
    }

    /**
     * Search is hidden before navigating, and every open records "menu_open_hidden_apps" as seen.
     */
    private fun openHiddenAppsPage(launcher: Launcher, screen: Screen) {
      launcher.screenHost.hideSearch()
      launcher.screenHost.navigateTo(screen)
      launcher.settingsStore.markSeen("menu_open_hidden_apps")
    }

    fun showHideAppsDialog(launcher: Launcher) {
      // The check reads the live blacklist, so the explanation dialog shows only while no app is
      // hidden.
      if (launcher.model.blacklist.hiddenApps.isEmpty()) {
        // Nothing hidden yet: explain the feature before opening the hidden apps page
        launcher.dialogManager.show { builder ->
          builder.setSummaryRes(R.string.hide_apps_optimize_app_list)
          builder.setMessageRes(R.string.hide_apps_explanation)
          builder.setMessageResWithButtons(R.string.hide_apps_title) { dialog, _ ->
            launcher.onboardingFlags.markFlag(OnboardingFlags.HIDE_APPS_ONBOARDING)
            // The page opens from the dismiss listener, only once the dialog has finished closing.
            dialog.dismiss(object : ActionDialog.OnDismissListener {
              override fun onDismissed() {
                openHiddenAppsPage(launcher, HiddenAppsScreen(launcher))
              }
            })
          }
          // Cancel marks the tip done, as the confirm button does, but never opens the hidden apps
          // page.
          builder.setPositiveButtonRes(R.string.button_cancel) { _, _ ->
            launcher.onboardingFlags.markFlag(OnboardingFlags.HIDE_APPS_ONBOARDING)
          }
        }
      } else {
        // With apps already hidden, no dialog appears: a HiddenAppsItem page opens directly, and
        // the onboarding flag is marked after navigation.
        openHiddenAppsPage(launcher, HiddenAppsItem(launcher))
        launcher.onboardingFlags.markFlag(OnboardingFlags.HIDE_APPS_ONBOARDING)
      }
    }
  }
}
