/*
 * Declares a binder interface with one call, getPid. Its abstract Stub is a Binder that returns
 * itself from asBinder, so subclasses only implement getPid.
 */
package com.evdedex.mobile.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of VisitService, written in the AIDL style; the service is only started, so
 * the binder is a placeholder.
 */
public interface ILPMobileService extends IInterface
{
	int getPid() throws RemoteException;

	public static abstract class Stub extends Binder implements ILPMobileService
	{
		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
