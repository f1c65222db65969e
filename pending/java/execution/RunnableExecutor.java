/*
 * The default method casts the implementer to K.n_2 and calls execute on its field a, so any other
 * implementer throws ClassCastException.
 */
package execution;

import L.n_2;

public interface RunnableExecutor {
   default void executeInBackground(Runnable runnable) {
      K.n_2 taskExecutor = (K.n_2)this;
      n_2 backgroundExecutor = (n_2)taskExecutor.a;
      backgroundExecutor.execute(runnable);
   }
}
