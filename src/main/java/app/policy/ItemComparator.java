/*
 * One Comparator that chooses, by kind, which field of a Pair, Triple, app state, Detection or
 * int[] is compared, always through ComparisonsKt.compareValues. Kinds that list right before left, or negate their
 * values, sort in the opposite direction from the rest.
 */
package app.policy;

import androidx.enterprise.feedback.ReceivedKeyedAppState;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;
import java.util.Locale;

public final class ItemComparator implements Comparator {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Both booleans are negated before comparing, which reverses the order of true and
                // false compared with using the flags directly.
                return ComparisonsKt.compareValues(!((Boolean) ((Triple) left).getThird()).booleanValue(), !((Boolean) ((Triple) right).getThird()).booleanValue());
            case 1: {
                // Lower-casing with Locale.ROOT makes the text comparison ignore case, so "Apple"
                // and "apple" compare equal; ChainedComparator relies on such ties.
                String leftText = ((String) ((Pair) left).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(leftText, "toLowerCase(...)");
                String rightText = ((String) ((Pair) right).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(rightText, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftText, rightText);
            }
            case 2: {
                String leftText = ((String) ((Pair) left).getFirst()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(leftText, "toLowerCase(...)");
                String rightText = ((String) ((Pair) right).getFirst()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(rightText, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftText, rightText);
            }
            case 3:
                // Right comes before left here, so the ordering of the state == 2 test runs the
                // other way from kind 0.
                return ComparisonsKt.compareValues(((ReceivedKeyedAppState) right).getSeverity() == 2, ((ReceivedKeyedAppState) left).getSeverity() == 2);
            case 4:
                return ComparisonsKt.compareValues((Long) ((Pair) left).getFirst(), (Long) ((Pair) right).getFirst());
            case 5: {
                String leftText = ((String) ((Triple) left).getFirst()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(leftText, "toLowerCase(...)");
                String rightText = ((String) ((Triple) right).getFirst()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(rightText, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftText, rightText);
            }
            case 6:
                // With the arguments swapped, detections sort in the reverse of score order.
                return ComparisonsKt.compareValues(((Detection) right).score, ((Detection) left).score);
            case 7: {
                // This is the same comparison as kind 1.
                String leftText = ((String) ((Pair) left).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(leftText, "toLowerCase(...)");
                String rightText = ((String) ((Pair) right).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(rightText, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftText, rightText);
            }
            case 8:
                // Compares only the first int of each array; kind 8 and the default case do the
                // same thing.
                return ComparisonsKt.compareValues(((int[]) left)[0], ((int[]) right)[0]);
            default:
                return ComparisonsKt.compareValues(((int[]) left)[0], ((int[]) right)[0]);
        }
    }
}
