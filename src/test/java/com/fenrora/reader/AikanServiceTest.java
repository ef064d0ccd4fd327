package com.fenrora.reader;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import cn.tormedex.sdk.AkBookInfo;

import com.tormedex.service.PerpareDataService;
import com.tormedex.service.ServiceBinder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AikanServiceTest {

	/** A failed fetch whose notify comes before the caller reaches its wait still wakes the caller. */
	@Test
	public void failureNotifiedBeforeTheWaitStillReturns() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PerpareDataService.class),
				new ServiceBinder(Robolectric.buildService(PerpareDataService.class).create().get()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AikanService service = new AikanService(activity, new AkBookInfo());
		shadowOf(Looper.getMainLooper()).idle();
		Field field = AikanService.class.getDeclaredField("locker");
		field.setAccessible(true);
		Object locker = field.get(service);
		// A book without an id fails at once; holding the lock keeps the caller from its wait
		// until the failure's notify, posted to this thread, has run.
		Thread caller = new Thread(() -> service.loadAndWait(new AkBookInfo(), 1));
		synchronized (locker) {
			caller.start();
			for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		caller.join(5000);
		assertFalse(caller.isAlive());
	}
}
