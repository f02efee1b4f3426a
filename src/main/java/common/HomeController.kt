package common

import androidx.activity.OnBackPressedCallback
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

/** The home screen's navigation: the menu, the back key, and the home and launcher intents while it shows. */
class HomeController(private val activity: HomeActivity, private val component: AppComponent) {
    fun openMenu() {
        component.dialogManager.show { builder ->
            builder.setSummaryRes(R.string.home_menu_title)
            builder.setPositiveButtonRes(R.string.home_menu_settings) { dialog, _ ->
                dialog.dismiss()
                activity.openSettings()
            }
        }
    }

    /** Back goes back through the screens; the home activity stays open. */
    fun onCreateController() = activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            component.screenHost.goBack()
        }
    })

    fun onStartController() {
        component.widgetHost.startListening()
        component.screenHost.refreshHost()
    }

    fun onStopController() = component.widgetHost.stopListening()

    fun onDestroyController() {}

    /** Home pressed while home shows: back to the home screen and the top of the list. */
    fun onHomeIntent(activity: HomeActivity, animate: Boolean) {
        component.screenHost.navigateToHome()
        activity.scrollController.scrollToTop(animate)
    }

    fun onLauncherIntent() {
        component.screenHost.navigateToHome()
    }
}
