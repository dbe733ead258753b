/*
 * Yields characters from first toward last by step and stops after last; if first already lies
 * past last in step's direction, nothing is yielded.
 */
package app.charrange

import java.util.NoSuchElementException

internal class CharProgressionIterator(
    first: Char, 
    last: Char, 
    public val step: Int
) : Iterator<Char> {
    private val finalElement: Int = last.code
    private var inRange: Boolean
    
    init {
        if (step > 0) {
            inRange =first.code<=last.code
        } else {
            inRange =first.code>=last.code
        }
    }
    private var nextValue: Int = if (inRange) { 
        first.code 
    } else {
        finalElement
    }
    override fun hasNext(): Boolean = inRange
    override fun next():Char{
        
        val nextValue=nextValue
        // Reaching last's code returns it once and clears inRange, so a further next throws; for
        // 'a' to 'c' by 1 this yields a, b, c.
        if (nextValue == finalElement) {
            if (!inRange)throw NoSuchElementException()
            inRange = false
        }else{
            this.nextValue=nextValue+step
        }
            return nextValue.toChar()
    }
}
