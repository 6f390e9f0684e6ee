// Stand-in for the Android support library's ArraySet, which no registry here serves: a Set kept in insertion order.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order; the support library's ArraySet orders by hash code.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
