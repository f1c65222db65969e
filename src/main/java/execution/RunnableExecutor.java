/*
 * The default method casts the implementer to WorkManagerTaskExecutor and calls execute on its serial
 * task executor, so any other
 * implementer throws ClassCastException.
 */
package execution;

import androidx.work.impl.utils.SerialExecutorImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

public interface RunnableExecutor {
   default void executeInBackground(Runnable runnable) {
      WorkManagerTaskExecutor taskExecutor = (WorkManagerTaskExecutor)this;
      SerialExecutorImpl backgroundExecutor = taskExecutor.getSerialTaskExecutor();
      backgroundExecutor.execute(runnable);
   }
}
