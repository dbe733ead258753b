package app.charrange

/**
 * The characters from start to end, both included, in steps of one.
 */
public open class CharProgression(
    public val start: Char,
    public val end: Char
) : Iterable<Char> {
    override fun iterator(): Iterator<Char> = CharProgressionIterator(start, end, 1)
}
