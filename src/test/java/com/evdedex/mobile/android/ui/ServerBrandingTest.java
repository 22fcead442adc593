package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;

import com.evdedex.mobile.android.resources.LPMobileResource;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Scanner;

/** Job: the chat window takes the branding the visit server sends instead of the shipped one. */
public class ServerBrandingTest extends ScreenTest
{
	@Test
	public void serverBranding() throws Exception
	{
		JSONObject branding = new JSONObject(new Scanner(LPMobileResource.class.getResourceAsStream("Branding.settings"), "UTF-8").useDelimiter("\\A").next());
		JSONObject engagement = branding.getJSONObject("engagement");
		engagement.getJSONObject("send_bar").getJSONObject("send_button").getJSONObject("background").put("color", "#2E7D32");
		engagement.getJSONObject("hide_bar").getJSONObject("label").getJSONObject("font").put("color", "#FFEB3B").put("size", 20);
		engagement.getJSONObject("chat_bubbles").getJSONObject("visitor").getJSONObject("background").put("color", "#6A1B9A");
		server.setBranding(branding);

		openChat();
		server.survey("prechat", new JSONObject());
		waitFor("the chat window", () -> chat().findViewById(5) != null);
		((EditText) chat().findViewById(5)).setText("Thanks");
		chat().findViewById(6).performClick();
		View window = chat().getWindow().getDecorView();
		waitFor("the visitor's line", () -> find(window, "Thanks") != null);

		assertEquals(0xFF2E7D32, ((ColorDrawable) chat().findViewById(6).getBackground()).getColor());
		TextView hide = (TextView) find(window, "Hide chat");
		assertEquals(0xFFFFEB3B, hide.getCurrentTextColor());
		assertEquals(20f, hide.getTextSize() / hide.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		View bubble = (View) find(window, "Thanks").getParent();
		assertEquals(0xFF6A1B9A, ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor());
	}
}
