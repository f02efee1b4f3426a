/*
 * Sends each error-logging entry point here to logError, and gives launcher and theme types names
 * in the common package.
 */
package common

import app.launcher.logError

typealias AppLogger = app.launcher.AppLogger
typealias ErrorReporter = app.launcher.AppLogger
typealias ThemeUtils = dralalio.launcher.util.ThemeUtils

fun logErrorWithDefaults(e: Throwable) = e.logError()

@JvmName("logErrorWithDefaultsExt")
fun Throwable.logErrorWithDefaults() = logError()

fun reportException(e: Throwable) = e.logError()
