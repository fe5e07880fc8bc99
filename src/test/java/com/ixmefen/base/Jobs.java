/*
 * Helpers shared by the tests. They start pages the way the app would, pump the main looper until
 * a condition holds, and drain or hold the AsyncTask serial executor. They also swap one URL
 * template in URLBuilder and gather shown texts from a view tree. Every start first calls
 * StubServer.start, and background results reach the views only while the main looper runs, which
 * waitFor and settle do. holdTasks and settle both rely on the app's tasks sharing
 * AsyncTask.SERIAL_EXECUTOR, where a task runs only after everything queued before it.
 */
package com.ixmefen.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmefen.api.URLBuilder;
import com.ixmefen.stubs.server.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: start pages the way the app does and wait for their network tasks. */
public final class Jobs {
	private Jobs() {}

	public static void server() {
		StubServer.start();
	}

	/** Starts the launcher activity through the manifest's MAIN/LAUNCHER intent. */
	public static Activity launch() throws Exception {
		server();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher activity is resolved from the manifest, so the test opens whatever activity
		// the app declares as MAIN/LAUNCHER.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return start(cls, main);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		server();
		// setup runs create, start and resume and makes the window visible, so tasks started in
		// those steps are already queued when this returns.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		return c.get();
	}

	/** Starts the activity that the given activity last started. */
	public static Activity next(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each intent can be followed
		// only once; peekNextStartedActivity reads it without removing it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started");
		}
		try {
			// The intent needs an explicit component, and its extras are passed through unchanged.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(BooleanSupplier condition) {
		// The 20-second limit is wall time, because the background tasks run on real threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper runs before the first check, so a condition that holds once pending
			// messages have run returns without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The short sleep gives the background threads time to finish and post their
				// results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets the app's queued tasks (one serial queue) end and deliver their results, so that none outlives
	 * its test and reports into the next one.
	 */
	public static void settle() {
		// Three rounds, because a task that finishes in one round may queue another, and the next
		// round then waits behind it.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// The latch task runs only after everything already queued on the serial executor.
			android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor(() -> done.getCount() == 0);
		}
	}

	/** Holds the app's task queue (one serial queue) until the returned latch counts down. */
	public static CountDownLatch holdTasks() {
		CountDownLatch held = new CountDownLatch(1);
		// Blocks the serial executor, so every app task queued after this waits until the latch
		// counts down.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and lets the queue go on.
				Thread.currentThread().interrupt();
			}
		});
		return held;
	}

	/** Points the URL with the given id (URLBuilder.URLSet.URL) at another template until the returned handle is closed. */
	public static AutoCloseable pointUrl(int id, String url) throws Exception {
		// The private static URL set is replaced through reflection, and saved keeps the current
		// instance for restoring.
		Field field = URLBuilder.class.getDeclaredField("URL_SET_INSTANCE");
		field.setAccessible(true);
		Object saved = field.get(null);
		// Copies the templates and replaces the one at index id, which must be a valid index into
		// URLS.
		ArrayList<String> urls = new ArrayList<String>(Arrays.asList(URLBuilder.URLSet.URLS));
		urls.set(id, url);
		// URLSet is built from an ObjectInputStream, so the edited list is written to bytes and
		// read back through one.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(urls);
		field.set(null, new URLBuilder.URLSet(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		// Closing the handle puts back the saved instance, and try-with-resources does so even
		// when the block fails.
		return () -> field.set(null, saved);
	}

	/** Texts of the shown TextViews with the given id under a view. */
	public static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<String>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		// Only shown TextViews with this id count, collected depth first so they follow the layout
		// order.
		if (v.getId() == id && v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), id, out);
			}
		}
	}
}
