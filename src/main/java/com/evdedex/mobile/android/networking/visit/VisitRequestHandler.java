/*
 * Talks to the visit server and copies its answers into shared state. sendVisitRequest posts the
 * visit, checks the status and calls parseVisitResponse, which updates the LPMobileVisit and the
 * process-wide settings from VisitService: ids, polling interval, button settings, strings,
 * branding, current account and skill, and per-account skill availability. sendFunnelEvent posts
 * funnel stages in rising order, using the visit object as its lock.
 */
package com.evdedex.mobile.android.networking.visit;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LPMobileHttpResponse;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.LPNetworkException;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visit server requests: the visit launch/continue request and the funnel events.
 */
public class VisitRequestHandler
{
	/**
	 * Formatted with the visit domain, so %s takes a host name only.
	 */
	private static final String FUNNEL_URL = "https://%s/api/v1/app/funnel";

	/**
	 * Posts the visit to its continue URL, or to launchUrl while the visit has none, and fills the
	 * visit and VisitService's app settings from the answer. A status other than 200 throws
	 * LPNetworkException.
	 */
	public static LPMobileHttpResponse sendVisitRequest(LPMobileEnvironment env, Map<String, Object> extras, LPMobileVisit visit, String launchUrl, String visitorId)
			throws IOException, JSONException, LPNetworkException
	{
		// The first request has no continue URL yet; once parseVisitResponse stores one, every
		// later call goes there instead of launchUrl.
		String url = ServiceHelper.isEmpty(visit.getContinueURL()) ? launchUrl : visit.getContinueURL();
		String postBody = JsonGenerator.generateVisitRequest(env, extras, visit.getVisitID(), visitorId, null);

		HttpResponse httpResponse = HttpHelper.sendPostRequest(url, "", postBody, null, visitorId);
		// The body is read in full before the status check, consuming the entity on failure too; a
		// missing entity counts as an empty body.
		LPMobileHttpResponse response = new LPMobileHttpResponse(httpResponse.getStatusLine().getStatusCode(),
				httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
		if (!response.isSuccess())
		{
			throw new LPNetworkException(httpResponse.getStatusLine().getStatusCode());
		}
		if (LPMobileLog.isDebug())
		{
			LPMobileLog.d("<VisitRequestHandler.sendVisitRequest> Response: " + response.getBody());
		}
		// A 200 answer that is not a JSON object, or lacks visit_id, continue_url or
		// next_interval, throws JSONException; fields set before the missing one stay updated.
		parseVisitResponse(new JSONObject(response.getBody()), visit);
		return response;
	}

	private static void parseVisitResponse(JSONObject json, LPMobileVisit visit) throws JSONException
	{
		visit.setVisitID(json.getString("visit_id"));
		visit.setContinueURL(json.getString("continue_url"));
		visit.setNextInterval(json.getInt("next_interval"));

		// The shared settings object is changed in place, so every holder of VisitService's
		// settings sees the new values.
		LPMobileAppSettings settings = VisitService.getAppSettings();
		// isNull is true for a missing key as well as a JSON null, so either one keeps the stored
		// visitor id.
		if (!json.isNull("visitor_id"))
		{
			settings.setVisitorID(json.getString("visitor_id"));
		}
		JSONObject app = json.optJSONObject("app_settings");
		if (app != null)
		{
			// Each field falls back to its current value, so the server may send only the settings
			// that changed.
			settings.setButtonText(app.optString("button_text", settings.getButtonText()));
			settings.setButtonTextColor(app.optString("button_text_color", settings.getButtonTextColor()));
			settings.setButtonTint(app.optString("button_tint", settings.getButtonTint()));
			settings.setButtonVisibility(app.optInt("button_visibility", settings.getButtonVisibility()));
			settings.setWelcomeText(app.optString("welcome_text", settings.getWelcomeText()));
			settings.setMaskCredit(app.optBoolean("mask_credit", settings.shouldMaskCredit()));
			settings.setPopupChatOnNewMsg(app.optBoolean("popup_chat_on_new_msg", settings.isPopupChatOnNewMsg()));
		}

		// strings and branding come only when the hash the client sent is out of date
		JSONObject strings = json.optJSONObject("localized_strings");
		if (strings != null)
		{
			LocalizedStrings localizedStrings = new LocalizedStrings();
			// lang is optional and defaults to "", but hash and strings are required once
			// localized_strings is present; without them JSONException is thrown.
			localizedStrings.setLang(strings.optString("lang"));
			localizedStrings.setStringHash(strings.getString("hash"));
			JSONObject values = strings.getJSONObject("strings");
			Map<String, String> stringsMap = new HashMap<String, String>();
			for (Iterator<String> keys = values.keys(); keys.hasNext();)
			{
				String key = keys.next();
				stringsMap.put(key, values.getString(key));
			}
			localizedStrings.setStringsMap(stringsMap);
			settings.setLocalizedStrings(localizedStrings);
		}
		JSONObject branding = json.optJSONObject("branding");
		if (branding != null)
		{
			// Both hash and json are required here, as with the strings.
			settings.setBranding(new Branding(branding.getString("hash"), branding.getJSONObject("json")));
		}

		if (!json.isNull("account"))
		{
			VisitService.setCurrentAccountFromResponse(json.getString("account"));
		}
		if (!json.isNull("skill"))
		{
			VisitService.setCurrentSkillFromResponse(json.getString("skill"));
		}

		// Keyed by account name; each value maps a skill name to its enabled flag.
		JSONObject accounts = json.optJSONObject("skills");
		if (accounts != null)
		{
			Map<String, ConcurrentHashMap<String, Skill>> parsed = new HashMap<String, ConcurrentHashMap<String, Skill>>();
			for (Iterator<String> accountNames = accounts.keys(); accountNames.hasNext();)
			{
				String account = accountNames.next();
				JSONObject accountSkills = accounts.getJSONObject(account);
				// The account's previous skills decide whether each skill counts as changed; null
				// for an account not seen before.
				Map<String, Skill> known = visit.getSkills().get(account);
				ConcurrentHashMap<String, Skill> skills = new ConcurrentHashMap<String, Skill>();
				for (Iterator<String> skillNames = accountSkills.keys(); skillNames.hasNext();)
				{
					String name = skillNames.next();
					boolean enabled = accountSkills.getBoolean(name);
					// Example: a skill enabled before, already reported and still enabled gives
					// changed false; if it turns disabled, or was never seen, changed is true.
					Skill old = known == null ? null : known.get(name);
					// changed: new, availability flipped, or not yet reported to the delegate
					skills.put(name, new Skill(enabled, old == null || old.isEnabled() != enabled || old.isStateChanged()));
				}
				parsed.put(account, skills);
			}
			// Accounts missing from the answer are removed, then each sent account's map is
			// replaced whole, so skills left out of an account's entry disappear too.
			visit.getSkills().keySet().retainAll(parsed.keySet());
			visit.getSkills().putAll(parsed);
		}
	}

	/**
	 * Posts a funnel event and records the stage on the visit. A stage at or below the recorded
	 * one is skipped, so each stage is sent once even when several threads report it. An I/O
	 * error is logged and leaves the stage unrecorded.
	 */
	public static void sendFunnelEvent(StateHandler.Funnels funnel, LPMobileVisit visit, String visitDomain)
	{
		// Locking on the visit makes the check, the send and the update one step for all threads
		// sharing this visit.
		synchronized (visit)
		{
			// Example: with a recorded stage of state 3, stages 1 to 3 return here and only 4 or
			// higher are sent.
			if (funnel.getFunnelState() <= visit.getFunnel().getFunnelState())
			{
				return;
			}
			try
			{
				JSONObject body = new JSONObject();
				body.put("visit_id", visit.getVisitID());
				body.put("event", funnel.getEventName());
				body.put("funnel_state", funnel.getFunnelState());
				HttpResponse httpResponse = HttpHelper.sendPostRequest(String.format(FUNNEL_URL, visitDomain), "", body.toString(), null,
						VisitService.getAppSettings().getVisitorID());
				// Consuming the body lets the connection be reused; the status is not read, so any
				// answer that arrives records the stage below.
				if (httpResponse.getEntity() != null)
				{
					httpResponse.getEntity().consumeContent();
				}
				visit.setFunnel(funnel);
			}
			catch (IOException e)
			{
				LPMobileLog.e("<VisitRequestHandler.sendFunnelEvent> Failed to send the funnel event " + funnel.getEventName());
				LPMobileLog.e(e);
			}
			catch (JSONException e)
			{
				LPMobileLog.e(e);
			}
		}
	}
}
