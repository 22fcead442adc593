/*
 * Imitates the Android framework for Robolectric. activities is a back stack whose last element is
 * on top, stopped records which of them have had onStop, and services holds at most one running
 * instance per class. launch and deliverStarts push activities through start, which pauses and
 * stops the one below. runUntil advances the main looper by the wall time elapsed since the
 * previous pass, tracked in clock, then turns intents queued by the code under test into live
 * components. setOnline and broadcast feed connectivity changes to the receivers declared in the
 * manifest.
 */
package com.evdedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does what Android does for a host app under Robolectric: creates the services and activities the
 * SDK starts, delivers connectivity broadcasts and runs the main looper. Used by the example run
 * and by the tests.
 */
public class HostDriver
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Service> services = new ArrayList<Service>();
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * Activities that got onStop and not yet onRestart. Membership decides whether start,
	 * toBackground, toForeground and deliverStarts still have to send stop or restart, so no
	 * lifecycle step is sent twice.
	 */
	private final Set<Activity> stopped = new HashSet<Activity>();
	/**
	 * Looper time already idled through. It starts at construction, so the first runUntil advances
	 * the looper by the time since the driver was created.
	 */
	private long clock = System.currentTimeMillis();

	/** Starts the host's own activity, as the launcher would. */
	public <T extends Activity> ActivityController<T> launch(Class<T> cls)
	{
		return start(Robolectric.buildActivity(cls));
	}

	/** Creates each service and activity started since the last call, and closes finished ones. */
	@SuppressWarnings("unchecked")
	public void deliverStarts() throws ClassNotFoundException
	{
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
		{
			// The component's class name is turned back into a class so Robolectric can build it.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			boolean running = false;
			// A second start of a class already in services is dropped: no new instance is
			// created, and the running one gets no further startCommand.
			for (Service s : services)
				running |= s.getClass() == cls;
			if (running)
				continue;
			// Runs onCreate and then onStartCommand with flags 0 and start id 1.
			services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1).get());
		}
		// Activities started by the code under test are pushed through start in the order they
		// were started.
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			start(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i));
		// Walks from the top down, so removing index n keeps the lower indexes valid.
		for (int n = activities.size() - 1; n >= 0; n--)
		{
			ActivityController<? extends Activity> c = activities.get(n);
			if (!c.get().isFinishing())
				continue;
			activities.remove(n);
			// An activity already stopped only needs destroy; remove also drops it from the set,
			// so the set holds no destroyed activity.
			if (stopped.remove(c.get()))
			{
				c.destroy();
				continue;
			}
			// A visible finishing activity is paused before the one below it comes back, then
			// stopped and destroyed. Example: with stack [A, B], A was stopped when B started;
			// when B finishes, B is paused, A is restarted and resumed, and then B is stopped and
			// destroyed.
			c.pause();
			toForeground();
			c.stop().destroy();
		}
	}

	private <T extends Activity> ActivityController<T> start(ActivityController<T> c)
	{
		// Only a visible top needs pausing. If the top is already stopped (the app is in the
		// background), the new activity is added without touching it. The || short-circuits, so
		// top() is only called on a non-empty list.
		ActivityController<? extends Activity> below = activities.isEmpty() || stopped.contains(top()) ? null : activities.get(activities.size() - 1);
		if (below != null)
			below.pause();
		// setup runs create, start, postCreate, resume and visible on the new activity before the
		// one below is stopped, the order Android uses.
		activities.add(c.setup());
		// Records the stop, so toForeground later restarts this activity, or deliverStarts only
		// destroys it.
		if (below != null && stopped.add(below.get()))
			below.stop();
		return c;
	}

	/** The user leaves the app: the top activity is paused and stopped. */
	public void toBackground()
	{
		// add returns false when the top is already stopped, so calling this twice does not pause
		// and stop it twice.
		if (!activities.isEmpty() && stopped.add(top()))
			activities.get(activities.size() - 1).pause().stop();
	}

	/** The user comes back: the top activity is restarted and resumed. */
	public void toForeground()
	{
		// Only an activity recorded as stopped is restarted; a visible top is left alone.
		if (!activities.isEmpty() && stopped.remove(top()))
			activities.get(activities.size() - 1).restart().resume();
	}

	/** The activity on top. */
	public Activity top()
	{
		// Throws IndexOutOfBoundsException on an empty stack, which is why the callers here check
		// isEmpty first.
		return activities.get(activities.size() - 1).get();
	}

	/** The newest created activity of the class, or null. */
	public <T extends Activity> T activity(Class<T> cls)
	{
		// Searches from the top, so when two instances of a class exist, the one started later is
		// returned.
		for (int n = activities.size() - 1; n >= 0; n--)
			if (cls.isInstance(activities.get(n).get()))
				return cls.cast(activities.get(n).get());
		return null;
	}

	/**
	 * Runs the main looper and delivers starts until the condition holds; false after the timeout.
	 * The looper's clock follows real time, so delayed posts run as on a device.
	 */
	public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			long now = System.currentTimeMillis();
			// Idling by the elapsed wall time runs every post whose delay has now passed. Example:
			// after a 20 ms sleep plus the work since the last pass, the looper moves on by a
			// little over 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			// Comes after idling because tasks run on the looper are what queue new service and
			// activity starts.
			deliverStarts();
			if (condition.call())
				return true;
			// The condition is checked before the timeout, so a condition that turns true on the
			// last pass still returns true, and a timeout of 0 still gets one pass.
			if (System.currentTimeMillis() > end)
				return false;
			// Gives other threads real time between passes; their posts to the main looper run on
			// a later pass.
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time. */
	public void run(long ms) throws Exception
	{
		// A condition that is never true makes runUntil loop until ms have passed; its false
		// result is ignored.
		runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return false;
			}
		}, ms);
	}

	/** Switches the network and sends the connectivity broadcast to the manifest's receivers. */
	public void setOnline(boolean online)
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// One NetworkInfo object serves both states: a wifi network with subtype 0, marked
		// available, differing only in its state values.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Offline clears the active network, while the per-type entry keeps the DISCONNECTED info,
		// so both lookups see the change.
		shadowOf(cm).setActiveNetworkInfo(online ? ni : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// true when offline: the flag receivers read to learn that connectivity was lost.
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online);
		broadcast(intent);
	}

	/** Delivers the intent to each receiver the manifest declares for it. */
	public void broadcast(Intent intent)
	{
		try
		{
			// Resolves the receivers from the manifest and calls onReceive directly on a new
			// instance of each. Receivers registered at run time are not in this query, so they
			// are not reached.
			for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
				((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		catch (Exception e)
		{
			// Any reflection or receiver failure is rethrown unchecked, so the calling test fails.
			throw new IllegalStateException(e);
		}
		// Runs the work the receivers posted to the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
