package ad.player.controls

/** Builds error messages as a prefix followed by the exception's message. */
internal object ErrorMessageFormatter {
    /** A missing exception message is replaced by the exception's class name. */
    fun format(e: Exception, prefix: StringBuilder): String =
        prefix.append(e.message ?: e.javaClass.simpleName).toString()
}
