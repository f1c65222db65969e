/*
 * Wraps one server call as a one-argument function. Given an ManagementApi, it calls raiseLevel with
 * kotlin.collections.MapsKt.emptyMap() and the level fixed at construction, and returns that call's result.
 */
package app.policy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ApiFetchFunction extends Lambda implements Function1 {
    public final int level;

    public ApiFetchFunction(int level) {
        super(1);
        this.level = level;
    }

    @Override
    public final Object invoke(Object obj) {
        ManagementApi api = (ManagementApi) obj;
        Intrinsics.checkNotNullParameter(api, "api");
        try {
            return api.raiseLevel(kotlin.collections.MapsKt.emptyMap(), this.level);
        } catch (Exception thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as IOException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
