/*
 * Checks that typed one-based ranges become sorted, distinct zero-based page indexes, that
 * reversed ranges and spaces are accepted, and that a non-number throws NumberFormatException.
 */
package bm.cactus.stamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class PageNumbersTest {

    @Test
    void rangesBecomeSortedDistinctZeroBasedPages() {
        assertEquals(List.of(0, 2, 3, 4), PageNumbers.extractPages("1, 3-5"));
        assertEquals(List.of(2, 3, 4), PageNumbers.extractPages("5 - 3"));
        assertEquals(List.of(0, 1), PageNumbers.extractPages("2,1 ,1-2"));
        assertThrows(NumberFormatException.class, () -> PageNumbers.extractPages("1, x"));
    }
}
