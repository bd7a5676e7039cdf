/*
 * Stand-in for the support library's ArraySet, which Maven Central does not serve:
 * a java.util set does the work.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * A set of objects.
 *
 * @param <E> element type
 */
public class ArraySet<E> extends HashSet<E> {
}
