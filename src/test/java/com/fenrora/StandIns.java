package com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the host does for the program under Robolectric: starts the stand-in servers of stubs/ on the
 * local ports that the surefire settings point the app at, sets up the device (storage, Wi-Fi), and
 * runs the manifest's services so that bindService reaches them.
 */
public final class StandIns {
	private StandIns() {}

	/** The one running instance of each service of the current application, by class, as the system keeps it. */
	private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();
	private static Application runningFor;

	private static ServiceController<? extends Service> running(Application app, Class<? extends Service> type, Intent intent) {
		if (runningFor != app) {
			RUNNING.clear();
			runningFor = app;
		}
		return RUNNING.computeIfAbsent(type, t -> Robolectric.buildService(type, intent).create());
	}

	public static void servers() throws Exception {
		for (String name : new String[] {"com.fenrora.stub.ProgramServer", "com.fenrora.stub.BookstoreServer"}) {
			try {
				Class.forName(name).getMethod("ensure").invoke(null);
			} catch (ClassNotFoundException notYet) {
				System.out.println("start: stand-in " + name + " is not in the build yet");
			}
		}
	}

	/** The device the program runs on: storage mounted, on Wi-Fi. */
	public static void device(Application app) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	/** Creates each service the manifest declares and hands its binder to bindService, by class and by action. */
	public static void services(Application app) throws Exception {
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
		Matcher service = Pattern.compile("<service android:name=\"([\\w.]+)\"(?:\\s*/>|>(.*?)</service>)", Pattern.DOTALL).matcher(manifest);
		while (service.find()) {
			Class<? extends Service> type;
			try {
				type = Class.forName(service.group(1)).asSubclass(Service.class);
			} catch (ClassNotFoundException notInBuild) {
				continue;
			}
			ComponentName component = new ComponentName(app, type);
			Intent byClass = new Intent().setComponent(component);
			IBinder binder = running(app, type, byClass).get().onBind(byClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byClass, component, binder);
			if (service.group(2) == null) {
				continue;
			}
			Matcher action = Pattern.compile("<action android:name=\"([\\w.]+)\"").matcher(service.group(2));
			while (action.find()) {
				Intent byAction = new Intent(action.group(1));
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byAction, component, binder);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
						new Intent(action.group(1)).setPackage(app.getPackageName()), component, binder);
			}
		}
	}

	/** Hands each service the program started since the last call to its one instance, as the system would. */
	public static void startedServices(Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					continue;
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
			running(app, type, intent).withIntent(intent).startCommand(0, 1);
		}
	}
}
