package dralalio.launcher.savesystem

import android.content.SharedPreferences

/** The component's slot store over the settings. */
class SlotStore(preferences: SharedPreferences)
