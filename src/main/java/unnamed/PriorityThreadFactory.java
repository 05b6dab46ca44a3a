/*
 * Creates named threads that lower their own scheduling priority when they start.
 */
package unnamed;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads ThreadFactory ,and give threads related priority <br/>
 * 设置线程优先级
 * <p> 
 */
public final class PriorityThreadFactory implements ThreadFactory {
	private final int priority;
	
	private final AtomicInteger threadCounter = new AtomicInteger();
	
	private final String namePrefix;
	
	// 传入的优先级被忽略,总是使用后台优先级
	public PriorityThreadFactory(String namePrefix, int priority) {
		this.namePrefix = namePrefix;
		this.priority = Process.THREAD_PRIORITY_BACKGROUND;
	}
	
	@Override
	public final Thread newThread(Runnable r) {
		// Names run prefix-0, prefix-1 and so on from an atomic counter, so concurrent calls never
		// get the same number.
		return new Thread(r, new StringBuilder(String.valueOf(namePrefix)).append('-').append(threadCounter.getAndIncrement()).toString()) {
			@Override
			public final void run() {
				// Process.setThreadPriority without a thread id applies to the calling thread, so
				// it must run inside the new thread's run and not in newThread.
				Process.setThreadPriority(priority);
				super.run();
			}
		};
	}
}
