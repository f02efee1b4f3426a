package dralalio.launcher.core

/** A part released when the app terminates, registered through addListener. */
typealias Releasable = AppListener
