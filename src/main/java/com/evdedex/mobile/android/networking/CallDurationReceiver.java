/*
 * Times a phone call after a call deflection has been reported for the current visit. It records
 * the clock when the phone goes OFFHOOK and, on the next IDLE, reports the elapsed whole seconds
 * once per visit as the CALL_DURATION custom variable.
 */
package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

public class CallDurationReceiver extends BroadcastReceiver {
	
	/**
	 * Static so the start time outlives a single onReceive call; zero means no call is being
	 * timed.
	 */
	static long startTime;
			
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Timing runs only after OutgoingCallReceiver has set the deflection flag, and stops for
		// good once a duration has been reported.
		if (!ApplicationLifecycleHandler.isApplicationDestroyed() && VisitService.getCurrentVisit().isCallDeflectionReported() && !VisitService.getCurrentVisit().isCallDeflectionDurationReported()) 
		{
			if (action.equalsIgnoreCase("android.intent.action.PHONE_STATE")) 
			{
				if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
				{
					startTime = System.currentTimeMillis();
					if (LPMobileLog.isDebug())
						LPMobileLog.d("<CallDurationReceiver> CallDuration start time: " + startTime);
				}
	
				// An IDLE without an OFFHOOK before it (a missed incoming call) has no call to time.
				if (startTime != 0 && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					// Whole seconds: 125000 ms gives 125.
					long totalTime = (System.currentTimeMillis() - startTime) / 1000;
					startTime = 0;
					// Set before reporting so later calls in this visit are not timed.
					VisitService.getCurrentVisit().setCallDeflectionDurationReported(true);
					if (LPMobileLog.isDebug())
						LPMobileLog.d("<CallDurationReceiver> CallDuration end -  total time = " + totalTime);
					VisitService.setCustomVariable("CALL_DURATION", totalTime);
				}
			}
		}
	}
}
