/*
 * Sends one agent line holding a web link, a mail address and a phone number. Each link is clicked
 * through the view that holds its text, then the test checks what opened: the web view by its id
 * and last loaded URL, and the mail and phone alerts by their text. The phone turn goes through
 * the host's own activity controller for the chat screen, so the screen really is recreated. The
 * secure form then runs end to end: the server sends the form link, the form loads, its submission
 * is simulated through the web view's client, and the server must get the token while the link
 * stops opening.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;

import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 4, links in agent lines: a web link opens the web view, which keeps its page when the phone
 * turns, and back returns to the chat; mailto and tel links open their alerts. A secure form's lock
 * bubble opens the form in the web view; when the form is submitted its token goes to the server
 * and the bubble no longer opens.
 */
public class LinksTest extends ChatTest
{
	/**
	 * The id the test uses to find the web view on the chat screen.
	 */
	static final int WEB_VIEW = 66666660;

	@Test
	public void agentLinksOpen() throws Exception
	{
		startChat();
		server.say("See https://example.com/help or write to help@example.com or call 650-555-1234");
		waitFor("the web link", () -> text(screen(), "https://example.com/help") != null);

		click("https://example.com/help");
		waitFor("the web view", () -> chat().findViewById(WEB_VIEW) != null);
		assertEquals("https://example.com/help", shadowOf((WebView) chat().findViewById(WEB_VIEW)).getLastLoadedUrl());
		// The web view replaces the chat fragment rather than covering it.
		assertNull(fragment("ChatMainWindowFragment"));
		// the visitor turns the phone: the screen is created again and shows the same page
		Configuration land = new Configuration(chat().getResources().getConfiguration());
		// A copy of the current configuration in which only the orientation changes.
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Only the controller holding the current chat screen gets the change, and visible()
		// brings the recreated screen up.
		for (ActivityController<? extends Activity> c : host.activities)
			if (c.get() == chat())
				c.configurationChange(land).visible();
		waitFor("the web view again", () -> chat().findViewById(WEB_VIEW) != null);
		assertEquals("https://example.com/help", shadowOf((WebView) chat().findViewById(WEB_VIEW)).getLastLoadedUrl());
		chat().onBackPressed();
		waitFor("back in the chat", () -> fragment("ChatMainWindowFragment") != null && chat().findViewById(WEB_VIEW) == null);
		assertEquals(ChatLifeCycle.IN_CHAT, StateHandler.getChatLifecycle());

		waitFor("the mail link", () -> text(screen(), "help@example.com") != null);
		click("help@example.com");
		waitFor("the mail alert", () -> "Write an email to help@example.com?".equals(alert()));
		// Negative closes the alert without opening mail, and the next link is clicked only once
		// the dialog is gone.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the alert closed", () -> dialog() == null);
		click("650-555-1234");
		// The alert shows the number with its dashes removed.
		waitFor("the phone alert", () -> "Call 6505551234?".equals(alert()));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the alert closed", () -> dialog() == null);

		// Built on the test server's port; the same string is both the bubble's text and the URL
		// expected in the web view.
		String form = "https://localhost:" + server.port() + "/form/fs1";
		server.secureForm(form, "fs1");
		waitFor("the lock bubble", () -> text(screen(), form) != null);
		// Index 2 of the compound drawables is the right-hand drawable, where the lock icon must
		// be.
		assertNotNull("lock icon", text(screen(), form).getCompoundDrawables()[2]);
		click(form);
		waitFor("the form in the web view", () -> chat().findViewById(WEB_VIEW) != null);
		// Kept in a variable because the same web view is checked and then handed to its own
		// client's shouldOverrideUrlLoading with the token URL, which is how the form's submission
		// is simulated.
		WebView web = (WebView) chat().findViewById(WEB_VIEW);
		assertEquals(form, shadowOf(web).getLastLoadedUrl());
		// the form page submits: it navigates to its token URL
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/token/abc");
		waitFor("the token", () -> server.received("pci_form").size() == 1);
		JSONObject token = server.received("pci_form").get(0);
		assertEquals("https://localhost/token/abc", token.getString("token_url"));
		// The token message pairs the token URL with the form session id that was given to
		// secureForm.
		assertEquals("fs1", token.getString("form_session_id"));
		waitFor("back in the chat", () -> fragment("ChatMainWindowFragment") != null && text(screen(), form) != null);
		click(form);
		// host.run(300) gives a second opening time to happen before the check that it did not.
		host.run(300);
		assertNull("a sent form does not open again", chat().findViewById(WEB_VIEW));
	}

	/**
	 * Clicks the view that holds the link's text rather than the text view itself.
	 */
	private void click(String link)
	{
		((View) text(screen(), link).getParent()).performClick();
	}
}
