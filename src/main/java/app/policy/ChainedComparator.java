/*
 * Orders items by the primary ItemComparator, then breaks ties using each Triple's second item as
 * a case-insensitive string.
 */
package app.policy;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.Locale;

public final class ChainedComparator implements Comparator {
    public final ItemComparator primary;

    public ChainedComparator(ItemComparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object left, Object right) {
        int compare = this.primary.compare(left, right);
        if (compare != 0) {
            return compare;
        }
        // This point is reached only on a tie. Both items must then be Triples whose second item
        // is a String, so it fits primaries that compare Triples, such as kinds 0 and 5.
        String leftText = ((String) ((Triple) left).getSecond()).toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(leftText, "toLowerCase(...)");
        String rightText = ((String) ((Triple) right).getSecond()).toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(rightText, "toLowerCase(...)");
        return ComparisonsKt.compareValues(leftText, rightText);
    }
}
