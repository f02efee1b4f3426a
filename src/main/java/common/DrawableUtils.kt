/*
 * Exposes the util package's DrawableUtils under the common package.
 */
package common

typealias DrawableUtils = dralalio.launcher.util.DrawableUtils
