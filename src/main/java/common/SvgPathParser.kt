/*
 * Turns SVG path data into an android Path through androidx PathParser.
 */
package common

import android.graphics.Path
import androidx.core.graphics.PathParser

object SvgPathParser {
    fun parse(pathData: String): Path = PathParser.createPathFromPathData(pathData)
}
