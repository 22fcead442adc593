/*
 * Routes the tab to the acme account's sales skill and checks the strings the delegate records in
 * told. These cover overall availability, each skill's availability, show and hide, and events.
 * Turning sales off must produce exactly one set of off notices, with no repeat of support's
 * unchanged state. The loop takes the network away twice to check that the second loss reports
 * sales off just like the first.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Job: a host delegate set on ChatServiceFactory is told of availability (overall and per skill of
 * each account), of the tab showing and hiding, and of events.
 */
public class DelegateTest extends VisitTest
{
	@Test
	public void hostDelegateIsTold() throws Exception
	{
		server.setSkill("acme", "sales", true);
		server.setSkill("acme", "support", false);
		server.setRouting("acme", "sales");
		server.setNextInterval(1);
		recordDelegate();
		launchWithTab();
		// support is unavailable from the start, so its notice marks the arrival of the first
		// round of skill notices.
		waitFor("the skills", () -> told.contains("enabled false acme support"));
		assertTrue(told.toString(), told.containsAll(Arrays.asList("event visitStart", "enabled true", "show", "enabled true acme sales", "event enabledChanged")));

		told.clear();
		server.setSkill("acme", "sales", false);
		waitFor("the tab to hide", () -> !tabShown() && told.contains("hide"));
		waitFor("the skill", () -> told.contains("enabled false acme sales"));
		// Compared as sets, so order and repeats do not matter, but no other notice may appear.
		assertEquals(told.toString(), new HashSet<String>(Arrays.asList("enabled false", "hide", "enabled false acme sales", "event enabledChanged")), new HashSet<String>(told));

		// each loss of the network turns the skill off for the delegate, also the second one
		server.setSkill("acme", "sales", true);
		waitFor("the skill back", () -> told.contains("enabled true acme sales"));
		for (int loss = 1; loss <= 2; loss++)
		{
			told.clear();
			host.setOnline(false);
			// Only the skill notice is awaited; going back online must then show the tab again
			// before the next loss.
			waitFor("the skill off, loss " + loss, () -> told.contains("enabled false acme sales"));
			host.setOnline(true);
			waitFor("the tab", this::tabShown);
		}
	}
}
