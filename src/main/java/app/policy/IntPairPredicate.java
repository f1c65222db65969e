/*
 * One-argument predicate that is true when the given number's int value equals either of two
 * stored ints. For example, (5, 9) accepts 5 and 9 and rejects 7.
 */
package app.policy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class IntPairPredicate extends Lambda implements Function1 {
    public final int textId;
    public final int stringId;

    public IntPairPredicate(int textId, int stringId) {
        super(1);
        this.textId = textId;
        this.stringId = stringId;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Non-integer Numbers are truncated by intValue, so 5.7 counts as 5.
        int value = ((Number) obj).intValue();
        return Boolean.valueOf(value == this.textId || value == this.stringId);
    }
}
