/*
 * Sorts small lists of TwoRowText rows with FileSortComparator through the sorted helper and
 * checks the resulting name order. It covers the extension mode and the size and date modes.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The listing's ?s= sort: folders and ".." stay first, the mode and direction apply to files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileSortComparatorTest {
    private static List<String> sorted(int mode, boolean reversed, TwoRowText... rows) {
        FileSortComparator comparator = new FileSortComparator();
        // setSortOrder receives the mode number and the reversed flag; every test here passes
        // false as the third argument.
        comparator.setSortOrder(mode, reversed, false);
        List<TwoRowText> list = new ArrayList<>(Arrays.asList(rows));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (TwoRowText row : list) names.add(row.getName());
        return names;
    }

    @Test
    public void extensionModeGroupsByExtension() {
        List<String> names = sorted(1, false,
                new TwoRowText("b.txt", false, 1, 0, null, 0, 0),
                new TwoRowText("c.jpg", false, 1, 0, null, 0, 0),
                new TwoRowText("a.txt", false, 1, 0, null, 0, 0));
        // In mode 1, c.jpg comes first because jpg sorts before txt; the two .txt files then fall
        // back to name order, a before b.
        assertEquals(Arrays.asList("c.jpg", "a.txt", "b.txt"), names);
    }

    @Test
    public void unknownSizeAndDateSortFirst() {
        // Mode 2 orders by the third constructor argument and mode 3 by the fourth; in both, -1
        // sorts ahead of 5 and 10, which stay ascending.
        assertEquals(Arrays.asList("b", "c", "a"), sorted(2, false,
                new TwoRowText("a", false, 10, 0, null, 0, 0),
                new TwoRowText("b", false, -1, 0, null, 0, 0),
                new TwoRowText("c", false, 5, 0, null, 0, 0)));
        assertEquals(Arrays.asList("b", "c", "a"), sorted(3, false,
                new TwoRowText("a", false, 0, 10, null, 0, 0),
                new TwoRowText("b", false, 0, -1, null, 0, 0),
                new TwoRowText("c", false, 0, 5, null, 0, 0)));
    }
}
