/*
 * Gives AbsActivity empty loadView and setViewColor overrides, so this class sets no content or
 * colors itself.
 */
package com.fenrora.core;

import com.fenrora.api.core.AbsActivity;

public class UploadRecordActivity extends AbsActivity {

	@Override
	protected void loadView() {

	}

	@Override
	public void setViewColor() {
		
	}

}
