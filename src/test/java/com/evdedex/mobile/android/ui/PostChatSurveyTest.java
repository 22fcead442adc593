/*
 * Carries one chat from the empty pre-chat survey, through an agent line, to the agent ending it,
 * with a post-chat survey sent beforehand. Back is then pressed on the survey twice. The first
 * time the leave question is declined, so the survey stays and nothing is sent; the second time it
 * is accepted, which sends the unanswered survey and closes the screen. alert() checks the latest
 * dialog's message, so a stale or different alert does not match.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the post-chat survey follows the agent's end of the chat; leaving it asks first. */
public class PostChatSurveyTest extends ScreenTest
{
	@Test
	public void leavePostChatSurvey() throws Exception
	{
		ChatMainActivity screen = openChat();
		server.survey("prechat", new JSONObject());
		server.join();
		server.say("Anything else?");
		// Sent before the end so the survey is already there to show once the alert is closed.
		server.survey("postchat", new JSONObject("{'id':5,'header':'How did we do?','questions':["
				+ "{'id':1,'order':0,'label':'Comments','type':'text_area'}]}"));
		waitFor("the agent's line", () -> find(screen.getWindow().getDecorView(), "Agent: Anything else?") != null);
		server.endChat();
		waitFor("the chat-ended alert", () -> alert("The agent has ended this chat.") != null);
		alert("The agent has ended this chat.").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the post-chat survey", () -> page("How did we do?") != null);

		screen.onBackPressed();
		waitFor("the leave question", () -> alert("Do you want to leave the survey?") != null);
		alert("Do you want to leave the survey?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// host.run(100) gives any send time to happen before the check that none did.
		host.run(100);
		assertNotNull(page("How did we do?"));
		assertTrue(server.received("survey").isEmpty());

		screen.onBackPressed();
		waitFor("the leave question", () -> alert("Do you want to leave the survey?") != null);
		alert("Do you want to leave the survey?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Leaving sends the unanswered question as an empty string rather than dropping it.
		assertEquals("{\"id\":5,\"type\":\"postchat\",\"answers\":[{\"id\":1,\"value\":\"\"}]}",
				sent("survey").toString());
		waitFor("the chat to end", () -> screen.isDestroyed() && !EvdeDex.chatInProgress());
	}

	/** The showing alert with the message, or null. */
	private AlertDialog alert(String message)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null unless the latest dialog is showing and its message equals message exactly.
		return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
	}
}
