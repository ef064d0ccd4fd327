package com.fenrora.networks;

/**
 * Runs network tasks (each on its own thread) and keeps finished ones for reuse; see TaskCache.
 */
public final class TaskPool {

	/**
	 * A task whose URL is already running is dropped and false is returned.
	 */
	public static boolean enqueue(NetworkTask task) {
		return TaskCache.pushTask(task);
	}

	public static boolean enqueue(NetworkTask task, boolean force) {
		return TaskCache.pushTask(task, force);
	}

	public static void clearAll() {
		TaskCache.clear();
	}
}
