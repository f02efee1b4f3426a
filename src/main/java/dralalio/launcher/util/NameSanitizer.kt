package dralalio.launcher.util

/** Turns a file or resource entry name into a label: separators become spaces, words start upper case. */
object NameSanitizer {
    fun sanitize(name: String, isFilename: Boolean): CharSequence {
        val separators = if (isFilename) "_-." else "_"
        return name.map { if (it in separators) ' ' else it }.joinToString("")
            .split(' ').filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    }
}
