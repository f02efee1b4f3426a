// Stand-in for ninja.sesame.lib.bridge.v1.SesameShortcut from the Sesame bridge library, which no
// public registry serves: only the members this app reads.
package ninja.sesame.lib.bridge.v1

/** A search shortcut offered through the bridge: its id and its label. */
class SesameShortcut(val id: String, val displayLabel: String)
