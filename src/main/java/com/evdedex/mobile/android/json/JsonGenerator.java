/*
 * Builds the JSON strings for the requests from org.json objects. generateVisitRequest reads the
 * funnel state from VisitService's current visit as well as from the environment, so a current
 * visit must exist before it is called. generateSurveyResponse flattens a filled-in Survey into
 * one id/value pair per visible question, plus the survey's id and type.
 */
package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.model.AnswerEntry;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request bodies sent to the visit and chat servers. Null values are left out.
 */
public class JsonGenerator {

	/**
	 * The visit request body, also the chat intro body: the app, the visitor, the chosen account
	 * and skill, the stored strings/branding hashes and the custom variables.
	 */
	public static String generateVisitRequest(LPMobileEnvironment env, Map<String, Object> extras, String visitId, String visitorId, String ssoKey) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("app_id", env.getAppID());
		json.put("sdk_version", env.getSdkVersion());
		json.put("visit_id", visitId);
		json.put("visitor_id", visitorId);
		// The funnel stage comes from the current visit, not from env; both have to be set up
		// before this body is built.
		json.put("funnel_state", VisitService.getCurrentVisit().getFunnel().getFunnelState());
		json.put("account", env.getCurrentAccount());
		json.put("skill", env.getCurrentSkill());
		json.put("localized_strings_hash", env.getLocalizedHashStr());
		json.put("branding_hash", env.getBrandingHashStr());
		json.put("accessibility", env.isAccessibilityActive());
		json.put("sso_key", ssoKey);
		// Each map entry becomes a member of the nested object, so an empty map is sent as {}.
		json.put("custom_variables", new JSONObject(extras));
		return json.toString();
	}

	public static String generateChatLineRequest(String text) throws JSONException {
		return new JSONObject().put("text", text).toString();
	}

	/**
	 * The answers of the visible questions: the typed text, or the labels of the checked entries
	 * joined with ",".
	 */
	public static String generateSurveyResponse(Survey survey) throws JSONException {
		JSONArray answers = new JSONArray();
		for (SurveyQuestion question : survey.getQuestions()) {
			if (!question.isVisible()) {
				continue;
			}
			// For a text question this stays the typed text; a question with entries ignores it.
			String value = question.getLastValue();
			// A question with entries sends its checked labels in entry order. Example: with "Red"
			// and "Blue" checked, the value is "Red,Blue"; with none checked, it is "".
			if (!question.getEntries().isEmpty()) {
				StringBuilder labels = new StringBuilder();
				for (AnswerEntry entry : question.getEntries()) {
					if (entry.isChecked()) {
						labels.append(labels.length() > 0 ? "," : "").append(entry.getLabel());
					}
				}
				value = labels.toString();
			}
			// A null answer is sent as "", so every visible question appears in the array.
			answers.put(new JSONObject().put("id", question.getId()).put("value", value == null ? "" : value));
		}
		JSONObject json = new JSONObject();
		json.put("id", survey.getId());
		// The enum constant's name in lower case; for example, a constant FOO_BAR is sent as
		// "foo_bar". Locale.US keeps the result the same on devices with other locale rules, such
		// as Turkish.
		json.put("type", survey.getType().name().toLowerCase(Locale.US));
		json.put("answers", answers);
		return json.toString();
	}

	public static String generateCapabilitiesRequest() throws JSONException {
		// Always {"capabilities":["account-skills"]}.
		return new JSONObject().put("capabilities", new JSONArray().put("account-skills")).toString();
	}

	public static String generatePciFormRequest(String tokenUrl, String formSessionId) throws JSONException {
		return new JSONObject().put("token_url", tokenUrl).put("form_session_id", formSessionId).toString();
	}
}
