package com.fenrora.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.ContextHolder;
import com.fenrora.core.BugReportActivity;
import com.fenrora.core.SelfFixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception leads to the crash screens. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private int released;

	private final ContextHolder holder = new ContextHolder() {
		@Override
		public Context getContext() {
			return app;
		}

		@Override
		public void release() {
			released++;
		}
	};

	@Test
	public void anUncaughtExceptionOpensTheBugReportWithItsTrace() {
		CrashHandler handler = new CrashHandler(holder);
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("shelf broke"));

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(1, released);

		BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
		String shown = ((TextView) report.findViewById(R.id.bug_report_text)).getText().toString();
		assertTrue(shown, shown.contains("IllegalStateException: shelf broke"));

		// the holder is let go after the first crash: a second one opens nothing more
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("again"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, released);
	}

	@Test
	public void outOfMemoryAnywhereInTheCauseChainOpensTheSelfFixScreen() {
		new CrashHandler(holder).uncaughtException(Thread.currentThread(),
				new RuntimeException("wrapped", new OutOfMemoryError("no heap")));

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SelfFixActivity.class.getName(), intent.getComponent().getClassName());
		String tip = app.getString(R.string.self_fix_tip_text_for_out_memory);
		assertEquals(tip, intent.getStringExtra("fix-tip-text"));

		SelfFixActivity screen = Robolectric.buildActivity(SelfFixActivity.class, intent).setup().get();
		assertEquals(tip, ((TextView) screen.findViewById(R.id.self_fix_text)).getText().toString());
	}
}
