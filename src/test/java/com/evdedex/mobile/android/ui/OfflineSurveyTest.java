package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import android.widget.EditText;

import org.junit.Test;

/**
 * Job: no agent is free, so the chat server answers with an offline survey instead of the chat;
 * the skills are forgotten, the tab goes, and the answers are sent.
 */
public class OfflineSurveyTest extends ScreenTest
{
	@Test
	public void offlineSurvey() throws Exception
	{
		ChatMainActivity screen = openChat();
		server.setSkill("default", "general", false);
		survey("offline", "{'id':3,'header':'No agent is free','questions':["
				+ "{'id':1,'order':0,'label':'Message','type':'text_area','mandatory':true}]}");
		waitFor("the tab to go", () -> !VisitService.isTabShowing());
		assertFalse(EvdeDex.getEnabled("general"));
		tap(page("No agent is free"), "Next");
		((EditText) page("Message *").findViewById(5555550)).setText("Call me back");
		tap(page("Message *"), "Done");
		assertEquals("{\"id\":3,\"type\":\"offline\",\"answers\":[{\"id\":1,\"value\":\"Call me back\"}]}",
				sent("survey").toString());
		waitFor("the chat screen to close", () -> screen.isDestroyed());
		assertEquals(StateHandler.ChatLifeCycle.NOT_IN_CHAT, StateHandler.getChatLifecycle());
	}
}
