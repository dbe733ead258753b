package app.charrange

public class CharRange(
    start: Char, 
    endInclusive: Char
) : CharProgression(start, endInclusive) {
    /**
     * Any two empty ranges (start after end) are equal, whatever their bounds.
     */
    public override fun equals(other: Any?): Boolean = other is CharRange &&(start.code>end.code&&other.start.code>other.end.code || start == other.start && end == other.end)
    /**
     * All empty ranges hash to -1 to agree with equals.
     */
    public override fun hashCode(): Int = if (start.code > end.code) -1 else (31 * start.code + end.code)
    public override fun toString(): String = "$start..$end"
    public companion object {
        init {
            // An empty range is built once when the class loads; the instance is not kept.
            CharRange(1.toChar(), 0.toChar())
        }
    }
}
