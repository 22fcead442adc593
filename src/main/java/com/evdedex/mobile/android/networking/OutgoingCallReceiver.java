/*
 * On an outgoing-call broadcast, marks call deflection as reported for the current visit the first
 * time only and stores the funnel state as CALL_LP_STATE, which lets CallDurationReceiver start
 * timing.
 */
package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.service.visit.VisitService;

public class OutgoingCallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (LPMobileLog.isDebug())
			LPMobileLog.d("<OutgoingCallReceiver.onReceive> " + intent.toString());
		LPMobileVisit visit = VisitService.getCurrentVisit();
		if (!visit.isCallDeflectionReported())
		{
			visit.setCallDeflectionReported(true);
			VisitService.setCustomVariable("CALL_LP_STATE", VisitService.getCurrentVisit().getFunnel().getFunnelState());
		}

	}
}
