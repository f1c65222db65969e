/*
 * Two-argument fold steps for CoroutineContext.fold. Mode 0 builds comma-separated text from
 * elements. The other mode adds one element to an accumulated context, keeping one element per key
 * and wrapping any ContinuationInterceptor in the outermost CombinedContext.
 */
package app.context;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FoldOperation extends Lambda implements Function2 {
    public static final FoldOperation CONTEXT_MERGE = new FoldOperation(2, 1);
    public static final FoldOperation STRING_CONCAT = new FoldOperation(2, 0);
    public final int mode;

    public FoldOperation(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    // Mode 0 joins elements into a string; any other mode adds the element to the accumulated context.
    @Override
    public final Object invoke(Object accumulated, Object value) {
        switch (this.mode) {
            case 0:
                {
                    String acc = (String) accumulated;
                    CoroutineContext.Element element = (CoroutineContext.Element) value;
                    Intrinsics.checkNotNullParameter(acc, "acc");
                    Intrinsics.checkNotNullParameter(element, "element");
                    // Example: folding elements A then B from an empty string gives "A" and then
                    // "A, B", with no leading separator.
                    return acc.length() == 0 ? element.toString() : acc + ", " + element;
                }
            default:
                {
                    CoroutineContext acc = (CoroutineContext) accumulated;
                    CoroutineContext.Element element = (CoroutineContext.Element) value;
                    CoroutineContext result = element;
                    Intrinsics.checkNotNullParameter(acc, "acc");
                    Intrinsics.checkNotNullParameter(result, "element");
                    // Removing the element's key first means adding an element replaces any
                    // existing element with the same key instead of storing both.
                    CoroutineContext remaining = acc.minusKey(element.getKey());
                    EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
                    // If nothing else remains, the element alone is the result.
                    if (remaining != empty) {
                        ContinuationInterceptor.Key interceptorKey = ContinuationInterceptor.Key;
                        ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(interceptorKey);
                        if (interceptor == null) {
                            result = new CombinedContext(remaining, element);
                        } else {
                            CoroutineContext rest = remaining.minusKey(interceptorKey);
                            if (rest == empty) {
                                result = new CombinedContext(result, interceptor);
                            } else {
                                result = new CombinedContext(new CombinedContext(rest, element), interceptor);
                            }
                        }
                    }
                    return result;
                }
        }
    }
}
