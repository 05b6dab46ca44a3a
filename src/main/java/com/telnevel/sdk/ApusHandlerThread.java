package com.telnevel.sdk;

import android.os.Looper;

/**
 * Handy class for starting a new thread that has a looper. The looper can then
 * be used to create handler classes. Note that start() must still be called.
 */
public class ApusHandlerThread extends Thread {
	private int tid = -1;
	private int priority;
	private Looper looper;

	public ApusHandlerThread(int priority) {
		this.priority = priority;
	}

	public ApusHandlerThread() {
		this(android.os.Process.THREAD_PRIORITY_DEFAULT);
	}

	protected void onLooperPrepared() {
	}

	@Override
	public void run() {
		// tid stays -1 before the loop starts and again after it ends.
		tid = android.os.Process.myTid();
		Looper.prepare();
		// Publishing the looper under the lock wakes any thread blocked in getLooper.
		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		// The process priority (android.os.Process.THREAD_PRIORITY_*) is set once the looper has been
		// prepared.
		android.os.Process.setThreadPriority(priority);
		onLooperPrepared();
		Looper.loop();
		tid = -1;
	}

	/**
	 * This method returns the Looper associated with this thread. If this
	 * thread not been started or for any reason is isAlive() returns false,
	 * this method will return null. If this thread has been started, this
	 * method will block until the looper has been initialized.
	 * 
	 * @return The looper.
	 */
	public Looper getLooper() {
		if (!isAlive()) {
			return null;
		}
		synchronized (this) {
			// The loop also ends if the thread dies before it sets the looper, so waiters are not
			// stuck forever.
			while (isAlive() && looper == null) {
				try {
					// An interrupt is ignored and the wait simply starts again.
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return looper;
	}

	/**
	 * @return boolean Returns true if the effective looper quit was (attempted
	 *         at least).
	 */
	public boolean quit() {
		boolean result = false;
		// This can block until the looper is ready.
		Looper looper = getLooper();
		if (looper != null) {
			looper.quit();
			result = true;
		}
		return result;
	}

	/**
	 * Returns identifier of this thread.
	 */
	public int getThreadId() {
		return tid;
	}
}
