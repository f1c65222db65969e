/*
 * Wraps one server call as a one-argument function. Given an ApiClient, it calls raiseLevel with
 * K0.s_2.a and the level fixed at construction, and returns that call's result.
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
        ApiClient apiClient = (ApiClient) obj;
        Intrinsics.checkNotNullParameter(apiClient, "api");
        return apiClient.raiseLevel(K0.s_2.a, this.level);
    }
}
