/*
 * Base for an element that is itself a context holding only itself under one key. get matches only
 * that key, fold applies the operation once to this element, and plus and minusKey defer to shared
 * helpers.
 */
package app.context;

import functions.Function2;

import internal.Intrinsics;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.f(initial, this);
    }

    @Override
    public final ContextKey getKey() {
        return this.key;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return p0.a_2.n(this, context);
    }

    @Override
    public ContextElement get(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Keys are compared by equality through areEqual, so an equal but distinct key object
        // still finds this element.
        if (Intrinsics.areEqual(this.getKey(), key)) {
            return this;
        }
        return null;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return p0.a_2.m(this, key);
    }
}
