/*
 * Gives screen tests shared steps for driving the chat UI. openChat launches the host activity
 * once and taps the first content child to start an engagement, and chat looks up the running
 * ChatMainActivity. survey, page, find and tap then locate and press views by the text they
 * display. Every step waits through waitFor on a condition over server state or views rather than
 * sleeping, so the helpers must run after openChat has made chat() non-null. The main field keeps
 * the launched activity across calls, so a second openChat only taps again.
 */
package com.evdedex.mobile.android.ui;

import com.evdedex.example.ExampleActivity;
import com.evdedex.mobile.android.SdkTest;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Base of the screen tests: the host app opens the chat, the stand-in's agent drives it, and the
 * test finds views by the text a user reads.
 */
public abstract class ScreenTest extends SdkTest
{
	/**
	 * Set by the first openChat and reused after that, so the host activity is launched at most
	 * once per test instance.
	 */
	protected ExampleActivity main;

	/** Starts the host app (once) and taps its chat button; returns when the chat screen is up. */
	protected ChatMainActivity openChat() throws Exception
	{
		if (main == null)
		{
			// Set before launch so the very first requests already see the skill available.
			server.setSkill("default", "general", true);
			main = host.launch(ExampleActivity.class).get();
			waitFor("the chat tab", () -> StateHandler.getTabState() == StateHandler.TabState.ON);
		}
		// The engagement id before the tap. The wait below needs a non-null id different from this
		// one, so a second openChat can't return on the previous engagement.
		final String old = server.engagementId();
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Also requires a ChatMainActivity that is not finishing, so an activity that is closing
		// is never returned.
		waitFor("the chat screen", () -> server.engagementId() != null && !server.engagementId().equals(old)
				&& chat() != null && !chat().isFinishing());
		return chat();
	}

	protected ChatMainActivity chat()
	{
		return host.activity(ChatMainActivity.class);
	}

	/** The stand-in sends a survey; returns when its header page shows. */
	protected void survey(String type, String json) throws Exception
	{
		final JSONObject survey = new JSONObject(json);
		server.survey(type, survey);
		// The condition reads the survey's header key, so json must contain "header" or getString
		// throws inside the wait.
		waitFor(type + " survey", () -> page(survey.getString("header")) != null);
	}

	/** Runs the host until the visitor has sent a body of the kind; returns the first one. */
	protected JSONObject sent(String kind) throws Exception
	{
		// received is called again for the result; only the first body is returned even if several
		// have arrived.
		waitFor("the visitor's " + kind, () -> !server.received(kind).isEmpty());
		return server.received(kind).get(0);
	}

	/** The survey page (pager child) that shows the title, or null. */
	protected View page(String title)
	{
		// Null when no chat activity exists; the loop condition then fails at once and null is
		// returned.
		ViewGroup pager = chat() == null ? null : (ViewGroup) chat().findViewById(123451);
		for (int i = 0; pager != null && i < pager.getChildCount(); i++)
			if (find(pager.getChildAt(i), title) != null)
				return pager.getChildAt(i);
		return null;
	}

	/** The view under root that shows the text, or null. */
	protected static View find(View root, String text)
	{
		// Depth-first and pre-order: a TextView whose text matches exactly is returned before its
		// children are searched, and the first match in child order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the view under root that shows the text. */
	protected void tap(View root, String text) throws Exception
	{
		View view = find(root, text);
		// Fails with the missing text in the message rather than with a NullPointerException on
		// the click.
		if (view == null)
			throw new AssertionError("no \"" + text + "\" on the screen");
		view.performClick();
		// Runs the host briefly so work posted by the click takes effect before the next step.
		host.run(50);
	}
}
