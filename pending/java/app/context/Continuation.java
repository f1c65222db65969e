/*
 * Exposes the CoroutineContext it uses and receives a result object through resumeWith.
 */
package app.context;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
