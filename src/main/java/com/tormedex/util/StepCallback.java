/*
 * Receives a StepSync status: 0 reported, -1 failed, 1 already recorded.
 */
package com.tormedex.util;

public interface StepCallback {

	void onResult(int statusCode);

}
