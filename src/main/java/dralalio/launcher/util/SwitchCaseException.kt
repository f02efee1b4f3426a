package dralalio.launcher.util

/** Thrown when a when-branch meets a value it has no case for. */
class SwitchCaseException(value: Any?) : RuntimeException("Unhandled case: $value")
