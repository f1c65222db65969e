/*
 * Singleton context with no elements, where every operation is an identity, making it the neutral
 * value when combining contexts and folding over them.
 */
package app.context;

import functions.Function2;

import internal.Intrinsics;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
   public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

   @Override
   public final Object fold(Object initial, Function2 operation) {
      // There are no elements, so the operation is never called and the initial value comes
      // straight back.
      return initial;
   }

   @Override
   public final ContextElement get(ContextKey key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return null;
   }

   @Override
   public final int hashCode() {
      // The hash is fixed at 0, while equality stays identity-based.
      return 0;
   }

   @Override
   public final CoroutineContext minusKey(ContextKey key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return this;
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // Adding anything to the empty context returns that same context instance.
      return context;
   }

   @Override
   public final String toString() {
      return "EmptyCoroutineContext";
   }
}
