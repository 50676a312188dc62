/*
 * Stand-in for the recruitment base application's list helper.
 */
package kd.tsc.tsrbd.common.util;

import java.util.ArrayList;
import java.util.Arrays;

public final class Lists {

    private Lists() {
    }

    /** A mutable java.util.ArrayList of the elements. */
    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }
}
