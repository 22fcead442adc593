/*
 * Drives call broadcasts through the host and reads the custom_variables bodies the server
 * received. An outgoing call sends CALL_LP_STATE with the current funnel stage, and an off-hook
 * then idle pair sends CALL_DURATION in seconds. A second call within the same visit adds nothing.
 * button_visibility 2 is set before launch, and the test waits only for the visit to be launched,
 * not for the tab.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evdedex.example.ExampleActivity;
import com.evdedex.mobile.android.service.StateHandler;

import org.junit.Test;

/**
 * Job: call deflection. An outgoing call (OutgoingCallReceiver) sends the funnel stage as
 * CALL_LP_STATE, the call's end (CallDurationReceiver) its length as CALL_DURATION, once per visit.
 */
public class CallDeflectionTest extends VisitTest
{
	@Test
	public void callStateAndDurationReachTheServer() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setAppSetting("button_visibility", 2);
		server.setNextInterval(1);
		host.launch(ExampleActivity.class);
		waitFor("the visit", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED);

		// The phone number extra rides on the broadcast; its value does not appear in the body
		// that is sent.
		host.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
		waitFor("the call state", () -> server.received("custom_variables").size() == 1);
		assertEquals("{\"CALL_LP_STATE\":1}", server.received("custom_variables").get(0).toString());

		// a call of just over a minute (the receiver times it by the wall clock)
		host.broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		// A real sleep rather than passed time, because the receiver measures the call by the wall
		// clock: 61300 ms comes back as 61.
		Thread.sleep(61300);
		host.broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		waitFor("the call duration", () -> server.received("custom_variables").size() == 2);
		assertEquals("{\"CALL_DURATION\":61}", server.received("custom_variables").get(1).toString());

		// a second call in the same visit reports nothing
		host.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
		host.broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		host.broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		// Waiting for a later visit request gives any report from the second call time to arrive
		// before the count is checked.
		int sent = server.received("visit").size();
		waitFor("a visit request", () -> server.received("visit").size() > sent);
		assertEquals(2, server.received("custom_variables").size());
	}

	private static Intent phoneState(String state)
	{
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}
}
