/*
 * Something that can react to an emergency call and supply its Context.
 */
package com.fenrora.api;

import android.content.Context;

public interface Emergencyable {
	void handleEmergency();
	Context getContext();
}
