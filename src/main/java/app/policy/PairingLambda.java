/*
 * Wraps a FamilyAdbConnectionManager and a pairing code as a two-argument callback that, given a host and a
 * port, calls pair with the stored code. Both kind values run the same call, and the result is
 * always Boolean.TRUE.
 */
package app.policy;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PairingLambda extends Lambda implements Function2 {

    public final int kind;

    public final FamilyAdbConnectionManager client;

    public final String code;

    public PairingLambda(FamilyAdbConnectionManager client, String code, int kind) {
        super(2);
        this.kind = kind;
        this.client = client;
        this.code = code;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                String host = (String) obj;
                Intrinsics.checkNotNullParameter(host, "host");
                // Any exception from pair propagates out of invoke, so TRUE is returned only when
                // pair completes; obj2 must be a Number giving the port.
                this.client.pair(host, ((Number) obj2).intValue(), this.code);
                return Boolean.TRUE;
            default:
                String otherHost = (String) obj;
                Intrinsics.checkNotNullParameter(otherHost, "host");
                this.client.pair(otherHost, ((Number) obj2).intValue(), this.code);
                return Boolean.TRUE;
        }
    }
}
