package dralalio.launcher.util

import android.os.Looper

object GeocoderUtils {
    /** Gives the calling worker thread a Looper, which the Geocoder may post its answers to. */
    fun prepare() {
        if (Looper.myLooper() == null) Looper.prepare()
    }
}
