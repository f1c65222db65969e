/*
 * Two-argument callback that serves two unrelated uses, chosen by the id given at construction.
 * One use pairs a FamilyAdbConnectionManager with a host and port. The other passes a start and
 * end pair to AdultActivity.chooseNightApps.
 */
package app.policy;

import com.dorrabex.dpc.AdultActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PairingCallback extends Lambda implements Function2 {
    public final int kind;
    public final Object target;
    public final Object extra;

    /**
     * Target and extra are untyped, so their real types must match the id, or the casts in invoke throw
     * ClassCastException.
     */
    public PairingCallback(Object target, Object extra, int id) {
        super(2);
        this.kind = id;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                String host = (String) obj;
                // The port may arrive as any Number and is narrowed with intValue.
                int port = ((Number) obj2).intValue();
                Intrinsics.checkNotNullParameter(host, "host");
                // The password comes from the Pairing held in extra, not from the call
                // arguments.
                String password = ((Pairing) this.extra).password;
                ((FamilyAdbConnectionManager) this.target).pair(host, port, password);
                // Returns TRUE whenever pair returns normally.
                return Boolean.TRUE;
            }
            default: {
                String start = (String) obj;
                String end = (String) obj2;
                Intrinsics.checkNotNullParameter(start, "start");
                Intrinsics.checkNotNullParameter(end, "end");
                ((AdultActivity) this.target).chooseNightApps((PolicyParser) this.extra, start, end);
                return Unit.INSTANCE;
            }
        }
    }
}
