/*
 * Takes one visit through the failure paths of the loop. A 1 s next_interval keeps requests
 * frequent. A single 404 forces a relaunch that keeps the visitor_id. Three 503s are absorbed
 * while passTime moves the main looper clock 5 s per poll, and four 503s return the life cycle to
 * VISIT_INIT with the tab hidden. lastVisit reads the newest visit body the server recorded.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/**
 * Rules of the visit loop: a 404 on a launched visit starts a new visit at once (same visitor);
 * failed requests are retried every 30 s and the visit goes on after up to three retries; after
 * the fourth failure in a row the visit is dropped, the tab hides and polling stops until the next
 * request the app triggers launches a new visit.
 */
public class VisitLoopTest extends VisitTest
{
	@Test
	public void startOverAndRetryLimit() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setNextInterval(1);
		launchWithTab();
		String visitor = lastVisit().getString("visitor_id");

		server.failVisits(1, 404);
		waitFor("the 404", () -> server.received("visit_failed").size() == 1);
		// A launch body carries an empty visit_id, which tells a relaunch apart from a continue
		// request.
		waitFor("a new launch", () -> lastVisit().getString("visit_id").isEmpty());
		assertEquals(visitor, lastVisit().getString("visitor_id"));
		waitFor("the relaunched visit", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED && tabShown());

		// three failures: retried every 30 s, the same visit goes on
		waitFor("a continued request", () -> !lastVisit().getString("visit_id").isEmpty());
		String visit = lastVisit().getString("visit_id");
		// Baseline count of successful bodies; any larger count means a request after the three
		// failures succeeded.
		int ok = server.received("visit").size();
		server.failVisits(3, 503);
		waitFor("three failures and a success", () -> {
			passTime(5);
			return server.received("visit").size() > ok;
		});
		// 1 from the earlier 404 plus 3 from these 503s gives 4.
		assertEquals(4, server.received("visit_failed").size());
		assertEquals(visit, lastVisit().getString("visit_id"));
		assertTrue(tabShown());

		// four failures: the visit is dropped and polling stops
		server.failVisits(4, 503);
		waitFor("the dropped visit", () -> {
			passTime(5);
			// 8 is the 4 earlier failures plus these four.
			return server.received("visit_failed").size() == 8 && StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_INIT && !tabShown();
		});
		int sent = server.received("visit").size();
		// With polling stopped, 60 s of looper time must produce no new visit body.
		passTime(60);
		assertEquals(sent, server.received("visit").size());
		EvdeDex.setCustomVariable("back", true);
		waitFor("a new visit", () -> server.received("visit").size() > sent && tabShown());
		assertTrue(server.received("visit").get(sent).getString("visit_id").isEmpty());
	}

	/**
	 * With no visit body yet, get(-1) throws IndexOutOfBoundsException, so callers use it only
	 * after launchWithTab.
	 */
	private JSONObject lastVisit()
	{
		List<JSONObject> visits = server.received("visit");
		return visits.get(visits.size() - 1);
	}
}
