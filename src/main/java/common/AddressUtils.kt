/*
 * Returns the address's display locality.
 */
package common

import android.location.Address
import app.launcher.displayLocality

fun getAddressLocality(address: Address): String? = address.displayLocality
