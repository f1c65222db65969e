/*
 * Zero-argument action that does nothing and returns Unit. It comes as two shared instances,
 * DEFAULT and ALTERNATE, which differ only in id.
 */
package app.policy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpAction extends Lambda implements Function0 {
    public static final NoOpAction DEFAULT = new NoOpAction(0, 0);
    public static final NoOpAction ALTERNATE = new NoOpAction(0, 1);
    public final int kind;

    public NoOpAction(int argumentCount, int id) {
        super(argumentCount);
        this.kind = id;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Both branches return Unit.INSTANCE, so the id never changes the result.
        switch (kind) {
            case 0:
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }
}
