/*
 * Wraps a bitmap as a BitmapDrawable built without Resources.
 */
package common

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

class BitmapIcon(bitmap: Bitmap) : BitmapDrawable(null, bitmap)
