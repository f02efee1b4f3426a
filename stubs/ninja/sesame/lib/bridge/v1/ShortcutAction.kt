// Stand-in for ninja.sesame.lib.bridge.v1.ShortcutAction from the Sesame bridge library, which no
// public registry serves: only the members this app reads.
package ninja.sesame.lib.bridge.v1

/** What a bridge shortcut does when started: an intent in URI form. */
class ShortcutAction(val intentUri: String)
