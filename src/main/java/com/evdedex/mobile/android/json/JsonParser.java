/*
 * Turns the chat server's JSON into model objects. parseSurveyResponse builds each question with
 * its sorted answer entries and collects every id named in an entry's show_logic_id. It hands the
 * questions and those ids to Survey.setQuestionsInOrder. The other parsers let a JSONException
 * reach their caller, while the survey parser catches it and returns null.
 */
package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.AnswerEntry;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.model.SurveyQuestion.QuestionType;
import com.evdedex.mobile.android.networking.chat.IntroChatResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the chat server's answers.
 */
public class JsonParser {

	public static String parseSSOKeyResponse(String response) throws JSONException {
		// Throws JSONException when the body is not a JSON object or has no sso_key.
		return new JSONObject(response).getString("sso_key");
	}

	/**
	 * The SSE URL and engagement id of the intro answer; the caller adds the cookie.
	 */
	public static IntroChatResponse parseIntroResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		IntroChatResponse introChatResponse = new IntroChatResponse();
		introChatResponse.setSseURL(json.getString("sse_url"));
		// Both keys are required; a missing one throws before any field of a half-filled response
		// could be used.
		introChatResponse.setEngagementId(json.getString("engagement_id"));
		return introChatResponse;
	}

	/**
	 * Returns null when the item holds no question of a known type (e.g. {}) or cannot be read.
	 * Questions named in any entry's show_logic_id start hidden.
	 */
	public static Survey parseSurveyResponse(JSONObject item, Survey.SurveyTypes type) {
		try {
			// optJSONArray gives null for a missing or non-array member; the loop condition then
			// skips, parsed stays empty, and the method returns null.
			JSONArray questions = item.optJSONArray("questions");
			List<SurveyQuestion> parsed = new ArrayList<SurveyQuestion>();
			ArrayList<Integer> hiddenIds = new ArrayList<Integer>();
			for (int i = 0; questions != null && i < questions.length(); i++) {
				JSONObject question = questions.getJSONObject(i);
				// optString gives "" for a missing type, which falls to the default case, so the
				// question is skipped.
				QuestionType questionType = questionType(question.optString("type"));
				if (questionType == null) {
					LPMobileLog.e("<JsonParser.parseSurveyResponse> Skip a question of unknown type: " + question);
					continue;
				}
				List<AnswerEntry> entries = new ArrayList<AnswerEntry>();
				JSONArray entriesJson = question.optJSONArray("entries");
				for (int j = 0; entriesJson != null && j < entriesJson.length(); j++) {
					JSONObject entry = entriesJson.getJSONObject(j);
					List<Integer> showLogicIds = new ArrayList<Integer>();
					// Ids can repeat across entries; each occurrence is added to hiddenIds.
					JSONArray ids = entry.optJSONArray("show_logic_id");
					for (int k = 0; ids != null && k < ids.length(); k++) {
						showLogicIds.add(ids.getInt(k));
					}
					hiddenIds.addAll(showLogicIds);
					// label is required: a missing label throws and fails the whole survey.
					// checked defaults to false, and order to the entry's position j.
					entries.add(new AnswerEntry(entry.getString("label"), entry.optBoolean("checked"), entry.optInt("order", j), showLogicIds));
				}
				// the survey views use an entry's order as its index in the list
				Collections.sort(entries);
				// Renumbers after the sort so the orders run from 0 with no gaps; for example,
				// three entries get 0, 1 and 2, whatever orders the server sent.
				for (int j = 0; j < entries.size(); j++) {
					entries.get(j).setOrder(j);
				}
				// id is required. logic_id defaults to the id, and order to the position i in the
				// array, which counts skipped questions too.
				int id = question.getInt("id");
				parsed.add(new SurveyQuestion(id, question.optInt("logic_id", id), question.optInt("order", i), question.optString("label"),
						questionType, question.optBoolean("mandatory"), question.optString("validation"), entries));
			}
			// A survey with no questions, or with only questions of unknown type, is treated as no
			// survey.
			if (parsed.isEmpty()) {
				return null;
			}
			Survey survey = new Survey();
			// The survey id is read only after the questions, so a missing id is caught below and
			// also yields null.
			survey.setId(item.getInt("id"));
			survey.setType(type);
			survey.setHeader(item.optString("header"));
			survey.setQuestionsInOrder(parsed, hiddenIds);
			return survey;
		} catch (JSONException e) {
			LPMobileLog.e("<JsonParser.parseSurveyResponse> Failed to read the " + type + " survey");
			LPMobileLog.e(e);
			return null;
		}
	}

	private static QuestionType questionType(String name) {
		// Switching on a String needs a non-null value, which optString always gives.
		switch (name) {
			case "text_field":
				return QuestionType.TEXT_FIELD;
			case "text_area":
				return QuestionType.TEXT_AREA;
			case "checkbox":
				return QuestionType.CHECK_BOX;
			case "dropdown":
				return QuestionType.DROP_DOWN;
			case "rating":
				return QuestionType.RATING_BAR;
			case "radio":
				return QuestionType.RADIO_BUTTON;
			default:
				return null;
		}
	}
}
