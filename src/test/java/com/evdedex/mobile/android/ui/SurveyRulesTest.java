/*
 * Checks the survey model without any screen. JsonParser.parseSurveyResponse turns a server survey
 * into a Survey whose questions are sorted by order and hidden while an entry's show logic names
 * them. JsonGenerator.generateSurveyResponse writes back only the visible answers, and UIHelper
 * validates email and numeric answers. The JSON literals use single quotes, which org.json
 * accepts.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.ui.chat.UIHelper;

import org.json.JSONObject;
import org.junit.Test;

/** Rules under the survey screens: the parsed order and visibility, the answers sent, the answer checks. */
public class SurveyRulesTest
{
	@Test
	public void parsedOrderAndVisibility() throws Exception
	{
		// The questions are given out of order (C, A, B) and A's entries reversed, so the asserts
		// show the sorting.
		Survey survey = JsonParser.parseSurveyResponse(new JSONObject("{'id':4,'header':'H','questions':["
				+ "{'id':30,'logic_id':3,'order':2,'label':'C','type':'text_field'},"
				+ "{'id':10,'logic_id':1,'order':0,'label':'A','type':'checkbox','entries':["
				+ "{'label':'y','order':5,'show_logic_id':[3]},{'label':'x','order':2,'checked':true}]},"
				+ "{'id':20,'logic_id':2,'order':1,'label':'B','type':'text_area'}]}"), Survey.SurveyTypes.OFFLINE);
		// C is named by an entry's show logic, so it starts hidden; the others follow their order
		assertEquals(2, survey.getSize());
		// getFullSize also counts the hidden question, while get(2) gives null as long as C stays
		// hidden.
		assertEquals(3, survey.getQuestions().getFullSize());
		assertEquals("A", survey.getQuestions().get(0).getLabel());
		assertEquals("B", survey.getQuestions().get(1).getLabel());
		assertNull(survey.getQuestions().get(2));
		// entries are in order, each order being its index
		SurveyQuestion a = survey.getQuestions().get(0);
		assertEquals("x", a.getEntries().get(0).getLabel());
		// y was given order 5 but reads back as 1, its index after sorting.
		assertEquals(1, a.getEntries().get(1).getOrder());

		// Checking y adds it after x: checked values are joined with commas in entry order. The
		// unanswered B is sent as an empty string, and the hidden C is left out.
		a.getEntries().get(1).setChecked(true);
		assertEquals("{\"id\":4,\"type\":\"offline\",\"answers\":[{\"id\":10,\"value\":\"x,y\"},{\"id\":20,\"value\":\"\"}]}",
				JsonGenerator.generateSurveyResponse(survey));

		// Visibility is switched by logic id 3, not by question id 30.
		survey.getQuestions().setQuestionVisibility(3, true);
		assertEquals(3, survey.getSize());
		survey.setPagePosition(3);
		assertEquals("C", survey.getCurrentQuestion().getLabel());
		survey.getCurrentQuestion().setLastValue("42");
		// C's answer now comes last in the answers array, under its question id 30.
		assertTrue(JsonGenerator.generateSurveyResponse(survey).endsWith("{\"id\":30,\"value\":\"42\"}]}"));

		// A survey JSON with no fields parses to null rather than to an empty Survey.
		assertNull(JsonParser.parseSurveyResponse(new JSONObject(), Survey.SurveyTypes.PRECHAT));
	}

	@Test
	public void answerChecks()
	{
		assertTrue(UIHelper.validateEmailAddress("anna.berg@example.co.uk"));
		// A missing domain and an inner space both fail. For numbers, a minus sign and a decimal
		// point pass, but letters or inner spaces do not.
		assertFalse(UIHelper.validateEmailAddress("anna@"));
		assertFalse(UIHelper.validateEmailAddress("anna example.com"));
		assertTrue(UIHelper.validateNumeric("42"));
		assertTrue(UIHelper.validateNumeric("-3.5"));
		assertFalse(UIHelper.validateNumeric("12a"));
		assertFalse(UIHelper.validateNumeric("1 2"));
	}
}
