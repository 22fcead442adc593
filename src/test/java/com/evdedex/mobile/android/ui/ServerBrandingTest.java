/*
 * Checks that a branding JSON given to the server changes the chat window's colors and font size.
 * It also checks that a branding with a logo survives a save and reload through
 * LPMobilePreferences. The shipped Branding.settings resource is read whole, three engagement
 * values are overridden, and the result is handed to server before the chat opens. After the
 * visitor sends a line, the send button, the hide label and the visitor bubble are compared with
 * those values.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;

import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.LPMobilePreferences;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

/** Job: the chat window takes the branding the visit server sends instead of the shipped one. */
public class ServerBrandingTest extends ScreenTest
{
	@Test
	public void serverBranding() throws Exception
	{
		// The \A delimiter makes next() return the whole stream as one token.
		JSONObject branding = new JSONObject(new Scanner(LPMobileResource.class.getResourceAsStream("Branding.settings"), "UTF-8").useDelimiter("\\A").next());
		JSONObject engagement = branding.getJSONObject("engagement");
		// Each path must already exist in the shipped file, since getJSONObject throws on a
		// missing key.
		engagement.getJSONObject("send_bar").getJSONObject("send_button").getJSONObject("background").put("color", "#2E7D32");
		engagement.getJSONObject("hide_bar").getJSONObject("label").getJSONObject("font").put("color", "#FFEB3B").put("size", 20);
		engagement.getJSONObject("chat_bubbles").getJSONObject("visitor").getJSONObject("background").put("color", "#6A1B9A");
		server.setBranding(branding);

		// a branding with a logo, stored and read back before any screen is up, comes back the same
		File logo = new File(host.app.getCacheDir(), "logo.png");
		// An 8 by 8 PNG is written to the cache so the logo url points to a real file.
		FileOutputStream png = new FileOutputStream(logo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		// A deep copy through the string form, so the logo url is added only to the stored
		// branding and not to the one given to server.
		JSONObject withLogo = new JSONObject(branding.toString());
		withLogo.getJSONObject("engagement").getJSONObject("logo").getJSONObject("image").put("url", logo.toURI().toString());
		Branding stored = new Branding("logo1", withLogo);
		LPMobilePreferences.saveBrandingToFile(host.app, stored);
		Branding read = LPMobilePreferences.retrieveBranding(host.app);
		// Both equals and hashCode are asserted, so the two stay consistent for a read-back
		// Branding.
		assertEquals(stored, read);
		assertEquals(stored.hashCode(), read.hashCode());

		openChat();
		// The empty prechat survey comes before the wait for view 5, which the test fills and then
		// sends with view 6.
		server.survey("prechat", new JSONObject());
		waitFor("the chat window", () -> chat().findViewById(5) != null);
		((EditText) chat().findViewById(5)).setText("Thanks");
		chat().findViewById(6).performClick();
		View window = chat().getWindow().getDecorView();
		waitFor("the visitor's line", () -> find(window, "Thanks") != null);

		// The colors are compared with full alpha: "#2E7D32" parses to 0xFF2E7D32.
		assertEquals(0xFF2E7D32, ((ColorDrawable) chat().findViewById(6).getBackground()).getColor());
		TextView hide = (TextView) find(window, "Hide chat");
		assertEquals(0xFFFFEB3B, hide.getCurrentTextColor());
		// getTextSize is in pixels; dividing by scaledDensity gives back the 20 set above, within
		// 0.01.
		assertEquals(20f, hide.getTextSize() / hide.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		// The bubble is taken to be the direct parent of the TextView holding the sent line.
		View bubble = (View) find(window, "Thanks").getParent();
		assertEquals(0xFF6A1B9A, ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor());
	}
}
