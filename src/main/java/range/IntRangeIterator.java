/*
 * Yields integers from start toward end in steps of step, with end included, tracking the next
 * value and a hasNext flag that nextInt updates.
 */
package range;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.internal.ProgressionUtilKt;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasNext;
    public int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        boolean hasElements = false;
        // The range is empty when step points away from end, e.g. start 5, end 1, step 1.
        if (step > 0 ? start <= end : start >= end) {
            hasElements = true;
        }
        this.hasNext = hasElements;
        // end is moved to the last value the steps reach, so 0 to 5 by 2 stops at 4.
        this.end = hasElements ? ProgressionUtilKt.getProgressionLastElement(start, end, step) : end;
        // An empty range parks next at end with hasNext false, so the first nextInt throws.
        this.next = !hasElements ? end : start;
    }

    @Override
    public final boolean hasNext() {
        return hasNext;
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = this.next;
        // Reaching end returns it once and clears hasNext, so a range from 0 to 4 by 2 yields 0,
        // 2, 4.
        if (value == end) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            this.next = step + value;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
