/*
 * Pins down CharRange: ascending iteration, emptiness when start exceeds end, equality and
 * hashCode by bounds, and its text form.
 */
package app.charrange

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CharRangeTest {
    @Test
    fun iteratesItsCharactersInOrderAndNothingPastTheEnd() {
        assertEquals(listOf('a', 'b', 'c'), CharRange('a', 'c').toList())
        // With start after end the range is empty, and next() on it must throw.
        val empty = CharRange('c', 'a').iterator()
        assertFalse(empty.hasNext())
        assertThrows(NoSuchElementException::class.java) { empty.next() }
    }

    @Test
    fun rangesAreEqualByBoundsAndAllEmptyRangesAreOne() {
        assertEquals(CharRange('a', 'c'), CharRange('a', 'c'))
        assertEquals(CharRange('a', 'c').hashCode(), CharRange('a', 'c').hashCode())
        assertNotEquals(CharRange('a', 'c'), CharRange('a', 'd'))
        assertNotEquals(CharRange('a', 'c'), CharRange('b', 'c'))
        // Any two empty ranges are equal whatever their bounds, and each hashes to -1.
        assertEquals(CharRange('c', 'a'), CharRange('z', 'b'))
        assertEquals(-1, CharRange('c', 'a').hashCode())
        assertEquals(-1, CharRange('z', 'b').hashCode())
        // An empty range never equals a non-empty one with swapped bounds, in either direction.
        assertNotEquals(CharRange('c', 'a'), CharRange('a', 'c'))
        assertNotEquals(CharRange('a', 'c'), CharRange('c', 'a'))
        assertFalse(CharRange('a', 'c').equals("a..c"))
    }

    @Test
    fun toStringShowsTheBounds() {
        assertEquals("a..c", CharRange('a', 'c').toString())
    }
}
