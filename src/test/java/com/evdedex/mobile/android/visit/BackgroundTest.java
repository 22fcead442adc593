/*
 * Sends the host app to the background and back and checks the visit lifecycle. In the background
 * the visit is suspended with the tab hidden, and no visit requests go out while time passes. Back
 * in the foreground it is launched again, with exactly one new request and a visitStart event to
 * the delegate. The test ends by opening and finishing a second ExampleActivity and checks that
 * the SDK's foreground activity falls back to the first.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdedex.example.ExampleActivity;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.StateHandler;

import org.junit.Test;

/**
 * Job: the app goes to the background (ApplicationLifecycleHandler): the tab hides, the visit is
 * suspended and sends nothing; back in the foreground the next poll relaunches it.
 */
public class BackgroundTest extends VisitTest
{
	@Test
	public void backgroundSuspendsAndForegroundRelaunches() throws Exception
	{
		server.setSkill("default", "general", true);
		// A short poll interval, so time passed while suspended would send requests if the poll
		// still ran.
		server.setNextInterval(1);
		recordDelegate();
		ExampleActivity main = launchWithTab();

		host.toBackground();
		waitFor("the suspended visit", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_SUSPENDED && !tabShown());
		int sent = server.received("visit").size();
		passTime(25);
		assertEquals(sent, server.received("visit").size());

		// Cleared so the visitStart checked later comes from the relaunch and not from the first
		// launch.
		told.clear();
		host.toForeground();
		passTime(5);
		waitFor("the relaunched visit", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED && tabShown());
		// Exactly one more request, the relaunch, with no backlog from the suspended span.
		assertEquals(sent + 1, server.received("visit").size());
		assertTrue(told.contains("event visitStart"));

		// the user opens a newer screen and goes back: the SDK follows the screen on top
		host.launch(ExampleActivity.class).get().finish();
		// Lets the finish and its lifecycle callbacks run before the foreground activity is
		// checked.
		host.run(500);
		assertSame(main, ApplicationLifecycleHandler.getCurrentForeGroundActivity());
	}
}
