/*
 * Plain holder for a task's status, id and message.
 */
package com.fenrora.adisk;

public class TaskResult {
	public int status;


	/**
	 * 任务id
	 */
	public int id;

	public String msg;
}
