/*
 * Singleton Comparator that orders objects by their own compareTo; a non-Comparable argument fails
 * with ClassCastException.
 */
package app.sortedmap;

import java.util.Comparator;

public class ComparableComparator implements Comparator {
  private static ComparableComparator INSTANCE = new ComparableComparator();

  private ComparableComparator() {
  }

        /**
         * The class argument is ignored; every caller gets the one shared instance.
         */
        public static ComparableComparator getInstance(final Class clazz) {
    return INSTANCE;
  }

        public int compareComparables(final Comparable a, final Comparable b) {
    return a.compareTo(b);
  }

  @Override
  public int compare(final Object a, final Object b) {
    return this.compareComparables((Comparable)a, (Comparable)b);
  }
}
