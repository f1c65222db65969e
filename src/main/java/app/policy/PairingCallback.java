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
    public final int $r8$classId;
    public final Object this$0;
    public final Object $pairing;

    /**
     * Target and extra are untyped, so their real types must match the id, or the casts in invoke throw
     * ClassCastException.
     */
    public PairingCallback(Object target, Object extra, int id) {
        super(2);
        this.$r8$classId = id;
        this.this$0 = target;
        this.$pairing = extra;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0: {
                String host = (String) obj;
                // The port may arrive as any Number and is narrowed with intValue.
                int port = ((Number) obj2).intValue();
                Intrinsics.checkNotNullParameter(host, "host");
                // The password comes from the Pairing held in $pairing, not from the call
                // arguments.
                String password = ((Pairing) this.$pairing).password;
                ((FamilyAdbConnectionManager) this.this$0).pair(host, port, password);
                // Returns TRUE whenever pair returns normally.
                return Boolean.TRUE;
            }
            default: {
                String start = (String) obj;
                String end = (String) obj2;
                Intrinsics.checkNotNullParameter(start, "start");
                Intrinsics.checkNotNullParameter(end, "end");
                ((AdultActivity) this.this$0).chooseNightApps((PolicyParser) this.$pairing, start, end);
                return Unit.INSTANCE;
            }
        }
    }
}
