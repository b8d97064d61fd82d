package com.renrilin.crashplan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renrilin.crashplan.android.service.peer.PeerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, which on its own neither creates services nor
 * starts activities: it launches the manifest's launcher activity with the app's real Application,
 * creates the real PeerService on the first start request and hands it every later one, gives its
 * binder to bind requests, and brings each started activity to the front.
 */
public class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private ServiceController<PeerService> service;
	private int startId;
	/** Intents the app sent to other apps (no component of its own), oldest first. */
	public final List<Intent> toOtherApps = new ArrayList<>();

	/** Starts the activity the manifest names as launcher, as the home screen would. */
	public void launch() {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(main);
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Ends the app as Android does with its process: destroys its activities and its service. */
	public void quit() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.pop();
			if (!top.get().isFinishing()) {
				top.pause();
			}
			top.stop().destroy();
		}
		if (service != null) {
			service.destroy();
			service = null;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the app's requests until the condition holds or the time is up. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			if (service != null) {
				service.destroy();
				service = null;
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(PeerService.class, intent).create();
				shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, PeerService.class),
						service.get().onBind(intent));
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				toOtherApps.add(intent);
			} else {
				start(intent);
			}
		}
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			stack.pop().pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.peek().restart().resume();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start(Intent intent) {
		ActivityController<? extends Activity> previous = stack.peek();
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass(intent), intent).create();
		if (next.get().isFinishing()) {
			// finished in onCreate: Android destroys it without starting it
			next.destroy();
			next = null;
		} else {
			next.start().postCreate(null).resume().visible();
			stack.push(next);
		}
		if (previous != null) {
			if (next == null) {
				if (!previous.get().isFinishing()) {
					previous.resume();
				}
			} else if (previous.get().isFinishing()) {
				stack.remove(previous);
				previous.pause().stop().destroy();
			} else {
				previous.stop();
			}
		}
	}

	private Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No activity " + intent.getComponent(), e);
		}
	}
}
