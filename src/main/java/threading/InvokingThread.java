/*
 * Thread that invokes the given block once when started and discards its result; the constructor
 * throws if the block is not also a Lambda.
 */
package threading;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InvokingThread extends Thread {
	public final Lambda task;

	public InvokingThread(Function0 block) {
		super();
		this.task = (Lambda)block;
	}

	@Override
	public final void run() {
		((Function0)this.task).invoke();
	}
}
