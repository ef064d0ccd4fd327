package com.fenrora.data;

public class EmptyTask {

	public static void run(String[] param) {
		// 不执行任何操作
	}
}
