/*
 * Starts the SDK with EvdeDex.init(activity, false) on a plain Activity and checks that the tab
 * stays hidden across two visit requests, then toggles the chat on and off. The delegate must be
 * told in a fixed order: enabled true, show, enabled false, hide. told is cleared first, so only
 * the toggles are compared.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;

import org.junit.Test;

import java.util.Arrays;

/**
 * Jobs: EvdeDex.init(activity, false) starts with the chat disabled; setChatEnabled and
 * setChatDisabled show and hide the tab and tell the host delegate.
 */
public class ChatToggleTest extends VisitTest
{
	@Test
	public void disabledStartThenEnableAndDisable() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setNextInterval(1);
		recordDelegate();
		EvdeDex.init(host.launch(Activity.class).get(), false);
		// Two requests, so the hidden tab cannot be put down to the first availability answer not
		// having arrived yet.
		waitFor("two visit requests", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED
				&& server.received("visit").size() > 1);
		assertFalse(tabShown());

		told.clear();
		EvdeDex.setChatEnabled();
		waitFor("the tab", this::tabShown);
		EvdeDex.setChatDisabled();
		waitFor("the tab to hide", () -> !tabShown());
		assertEquals(Arrays.asList("enabled true", "show", "enabled false", "hide"), told);
	}
}
