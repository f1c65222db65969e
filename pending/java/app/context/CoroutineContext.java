/*
 * Key-indexed collection of context elements that can be looked up, folded over, reduced by a key
 * or combined.
 */
package app.context;

import functions.Function2;

public interface CoroutineContext {
   Object fold(Object initial, Function2 operation);

   ContextElement get(ContextKey key);

   CoroutineContext minusKey(ContextKey key);

   CoroutineContext plus(CoroutineContext context);
}
