/*
 * Thread that invokes the given block once when started and discards its result.
 */
package threading;

import kotlin.jvm.functions.Function0;

public final class InvokingThread extends Thread {
	public final Function0 task;

	public InvokingThread(Function0 block) {
		super();
		this.task = block;
	}

	@Override
	public final void run() {
		this.task.invoke();
	}
}
