/*
 * Opens the chat screen, marks the skill unavailable on the server, and answers with an offline
 * survey whose one question is mandatory. The test moves past the header page with Next, tries to
 * swipe past the question while its answer is empty, and finally types the answer and taps Done.
 * The checks read the toast, the surveys the server received, and the indicator's height.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: no agent is free, so the chat server answers with an offline survey instead of the chat;
 * the skills are forgotten, the tab goes, and the answers are sent. The page indicator is a bar
 * 4 dp tall; dragging past the last page with no answer alerts and leaves Done to send.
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
		View indicator = chat().findViewById(123452);
		// Height in px divided by density gives dp.
		assertEquals(4f, indicator.getHeight() / indicator.getResources().getDisplayMetrics().density, 0.01f);
		ViewPager pager = (ViewPager) chat().findViewById(123451);
		pager.beginFakeDrag();
		// Dragging left by the pager's full width asks for the next page.
		pager.fakeDragBy(-pager.getWidth());
		pager.endFakeDrag();
		host.run(50);
		assertEquals("Please answer this question.", ShadowToast.getTextOfLatestToast());
		// The refused swipe sent no survey.
		assertTrue(server.received("survey").isEmpty());
		((EditText) page("Message *").findViewById(5555550)).setText("Call me back");
		tap(page("Message *"), "Done");
		// The survey's id and type travel with the answers, and each answer holds only the
		// question id and the text.
		assertEquals("{\"id\":3,\"type\":\"offline\",\"answers\":[{\"id\":1,\"value\":\"Call me back\"}]}",
				sent("survey").toString());
		waitFor("the chat screen to close", () -> screen.isDestroyed());
		assertEquals(StateHandler.ChatLifeCycle.NOT_IN_CHAT, StateHandler.getChatLifecycle());
	}
}
