/*
 * Turns a comma-separated list of page numbers and ranges into sorted, deduplicated zero-based
 * page indices, backed by a TreeSet; for example "3-1, 5" yields 0, 1, 2, 4.
 */
package bm.cactus.stamper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

public class PageNumbers {
    public static List<Integer> extractPages(String pattern) {
        final Set<Integer> pages = new TreeSet<>();
        // Spaces around commas and dashes are absorbed by the split patterns; any non-numeric part
        // makes parseInt throw NumberFormatException.
        for (String range : pattern.split(" *, *")) {
            String[] parts = range.split(" *- *");
            if (parts.length == 1) {
                pages.add(Integer.parseInt(parts[0])-1);
            } else {
                final BiConsumer<Integer,Integer> makeRange = (a, b) -> IntStream.rangeClosed(a, b).boxed().forEach(pages::add);
                final int first = Integer.parseInt(parts[0])-1;
                final int last = Integer.parseInt(parts[1])-1;
                // A reversed range is swapped so rangeClosed still covers it.
                if (first > last) {
                    makeRange.accept(last, first);
                } else {
                    makeRange.accept(first, last);
                }
            }
        }
        return new ArrayList<>(pages);
    }
}
