/*
 * Launches the host with the chat tab and follows the visit requests. The first request carries
 * the package name as app_id, the second the hash of the SDK's bundled strings. New strings,
 * branding and button text given to the server are stored on the device and their hashes sent back
 * in later requests. The button_visibility setting and the skill's availability show or hide the
 * tab. stringsHash recomputes the strings hash locally so it can be compared with
 * localized_strings_hash.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * Job: EvdeDex.init(activity) starts the visit; settings, strings and branding are stored; the tab
 * shows or hides by the button visibility setting and the skill's availability.
 */
public class InitTest extends VisitTest
{
	@Test
	public void initLaunchesTheVisitAndShowsTheTab() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setNextInterval(1);
		launchWithTab();
		JSONObject launch = server.received("visit").get(0);
		assertEquals(host.app.getPackageName(), launch.getString("app_id"));
		// "Chat" is the tab's text before any button_text setting arrives.
		assertEquals("Chat", tabText());

		// first start: the SDK's own strings are stored, their hash as the server computes it
		waitFor("a second visit request", () -> server.received("visit").size() > 1);
		// The bundled Localizable.strings is read whole and parsed as JSON by stringsHash, so it
		// must be a JSON object.
		assertEquals(stringsHash(new Scanner(LPMobileResource.class.getResourceAsStream("Localizable.strings"), "UTF-8").useDelimiter("\\A").next()),
				server.received("visit").get(1).getString("localized_strings_hash"));

		// the server's settings, strings and branding are stored and their hashes sent back
		JSONObject strings = new JSONObject().put("ChatView.SendMsgButtonStr", "Go").put("ChatView.TitleStr", "Help");
		server.setLocalizedStrings(strings);
		// A minimal branding with an empty font family; only its stored hash and that hash's
		// presence in the request are checked.
		server.setBranding(new JSONObject().put("engagement", new JSONObject().put("font", new JSONObject().put("family", ""))));
		server.setAppSetting("button_text", "Talk to us");
		int sent = server.received("visit").size();
		waitFor("the new tab text", () -> "Talk to us".equals(tabText()));
		// sent was taken before the settings could take effect, so waiting past sent + 1 gives a
		// last request that carries the stored hashes.
		waitFor("the next request", () -> server.received("visit").size() > sent + 1);
		JSONObject next = server.received("visit").get(server.received("visit").size() - 1);
		assertEquals(stringsHash(strings.toString()), next.getString("localized_strings_hash"));
		assertTrue(next.has("branding_hash"));
		// The button text is stored under buttonText in the LOOK_IO_PREFERENCES file.
		assertEquals("Talk to us", host.app.getSharedPreferences(LPMobilePreferences.LOOK_IO_PREFERENCES, Context.MODE_PRIVATE).getString("buttonText", null));
		assertEquals("Go", ServicesSharedPreferences.retrieveLocalizedString(host.app).getStringsMap().get("ChatView.SendMsgButtonStr"));
		// The stored branding's hash is the same one the request sent.
		assertEquals(next.getString("branding_hash"), LPMobilePreferences.retrieveBranding(host.app).getBrandingHash());

		// button visibility "never" hides the tab; an unavailable skill hides it too
		server.setAppSetting("button_visibility", 0);
		waitFor("the tab to hide (never)", () -> !tabShown());
		// With visibility 1 the tab comes back while the skill is available; only the unavailable
		// skill then hides it.
		server.setAppSetting("button_visibility", 1);
		waitFor("the tab to show again", this::tabShown);
		server.setSkill("default", "general", false);
		waitFor("the tab to hide (no agent)", () -> !tabShown());
	}

	/** The strings hash both sides compute: md5 of the values in sorted key order. */
	private static String stringsHash(String json) throws Exception
	{
		// The values are joined with no separator before hashing, so {a:"x", b:"y"} hashes "xy".
		JSONObject o = new JSONObject(json);
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = o.keys(); it.hasNext(); )
			keys.add(it.next());
		Collections.sort(keys);
		StringBuilder values = new StringBuilder();
		for (String key : keys)
			values.append(o.getString(key));
		// signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
		// drops, so a digest starting with byte 0x0a gives "0a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(values.toString().getBytes(StandardCharsets.UTF_8))));
	}
}
