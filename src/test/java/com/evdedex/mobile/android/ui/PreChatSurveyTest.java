/*
 * Loads the shipped branding settings from the resources, strips the survey card's cancel_button
 * entry, and hands the result to the server before opening the chat. The survey has one question
 * of each type and is walked page by page with Next, each input found by its id. Wrong answers are
 * tried first, and assertStays checks the toast and the pager index. The final Done sends every
 * answer in question order, compared as exact JSON text.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.resources.LPMobileResource;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Scanner;

/**
 * Jobs: the pre-chat survey, header page then each question, Done sends the answers and opens the
 * chat window; each question type takes its answer; an empty mandatory answer, a bad email and a
 * non-number show their alert and keep the page; a checked entry reveals the question it names;
 * a branding without the cancel button's entries keeps that button's defaults.
 */
public class PreChatSurveyTest extends ScreenTest
{
	/**
	 * Tablet's show_logic_id names question 4, so checking Tablet makes the Serial page appear;
	 * the question ids skip 7.
	 */
	private static final String SURVEY = "{'id':9,'header':'Tell us more','questions':["
			+ "{'id':1,'order':0,'label':'Email','type':'text_field','mandatory':true,'validation':'email'},"
			+ "{'id':2,'order':1,'label':'Details','type':'text_area'},"
			+ "{'id':3,'order':2,'label':'Devices','type':'checkbox','entries':[{'label':'Phone'},{'label':'Tablet','show_logic_id':[4]},{'label':'Laptop'}]},"
			+ "{'id':4,'order':3,'label':'Serial','type':'text_field','validation':'numeric'},"
			+ "{'id':5,'order':4,'label':'When','type':'dropdown','entries':[{'label':'Morning'},{'label':'Evening'}]},"
			+ "{'id':6,'order':5,'label':'Topic','type':'radio','entries':[{'label':'Billing'},{'label':'Other'}]},"
			+ "{'id':8,'order':6,'label':'Rating','type':'rating','entries':[{'label':'Great'},{'label':'Good'},{'label':'OK'},{'label':'Poor'},{'label':'Bad'}]}]}";

	@Test
	public void answerEachType() throws Exception
	{
		// A Scanner with the \A delimiter reads the whole stream as one token.
		JSONObject branding = new JSONObject(new Scanner(LPMobileResource.class.getResourceAsStream("Branding.settings"), "UTF-8").useDelimiter("\\A").next());
		// Only the cancel_button entry is removed; the assert that follows shows the button still
		// gets a text size.
		branding.getJSONObject("engagement").getJSONObject("surveys").getJSONObject("survey_card").remove("cancel_button");
		server.setBranding(branding);
		openChat();
		survey("prechat", SURVEY);
		assertTrue(((TextView) find(page("Tell us more"), "Cancel")).getTextSize() > 0);
		assertNotNull(find(page("Tell us more"), "Questions marked * are required."));
		tap(page("Tell us more"), "Next");

		tap(page("Email *"), "Next");
		// Page 1 is the Email question, because page 0 is the header.
		assertStays(1, "Please answer this question.");
		answer(5555550, "anna@");
		tap(page("Email *"), "Next");
		assertStays(1, "Please enter a valid email address.");
		answer(5555550, "anna@example.com");
		tap(page("Email *"), "Next");

		// The text area shows at least four lines.
		assertEquals(4, ((EditText) chat().findViewById(5555551)).getMinLines());
		answer(5555551, "Two\nlines");
		tap(page("Details"), "Next");

		tap(page("Devices"), "Phone");
		tap(page("Devices"), "Tablet");
		// Because Tablet was checked, the page after Devices is Serial.
		tap(page("Devices"), "Next");

		answer(5555553, "12a");
		tap(page("Serial"), "Next");
		// Still page 4: with the header at 0, Serial is the fourth question.
		assertStays(4, "Please enter a number.");
		answer(5555553, "12345");
		tap(page("Serial"), "Next");

		((Spinner) chat().findViewById(5555554)).setSelection(1);
		// host.run(50) gives the Evening selection time to take effect before Next.
		host.run(50);
		tap(page("When"), "Next");

		tap(page("Topic"), "Other");
		tap(page("Topic"), "Next");

		((RatingBar) ((android.view.ViewGroup) chat().findViewById(5555556)).getChildAt(0)).setRating(4);
		host.run(50);
		// A rating of 4 shows the second of the five labels, Good.
		assertNotNull(find(page("Rating"), "Good"));
		tap(page("Rating"), "Done");
		JSONObject sent = sent("survey");
		// Checkbox answers are joined with commas in entry order, and the text area keeps its
		// newline.
		assertEquals("[{\"id\":1,\"value\":\"anna@example.com\"},{\"id\":2,\"value\":\"Two\\nlines\"},{\"id\":3,\"value\":\"Phone,Tablet\"},"
				+ "{\"id\":4,\"value\":\"12345\"},{\"id\":5,\"value\":\"Evening\"},{\"id\":6,\"value\":\"Other\"},{\"id\":8,\"value\":\"Good\"}]",
				sent.getJSONArray("answers").toString());
		waitFor("the chat window", () -> chat().findViewById(5) != null && chat().findViewById(5).isShown());
	}

	private void answer(int id, String text)
	{
		((EditText) chat().findViewById(id)).setText(text);
	}

	/**
	 * Checks the latest toast and that the pager is still on the given page index.
	 */
	private void assertStays(int page, String alert)
	{
		assertEquals(alert, ShadowToast.getTextOfLatestToast());
		assertEquals(page, ((ViewPager) chat().findViewById(123451)).getCurrentItem());
	}
}
