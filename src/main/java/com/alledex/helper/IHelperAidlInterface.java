/*
 * Defines a Binder IPC contract for one yes/no query, isHelperEnabled, laid out the way
 * AIDL-generated code is. A service subclasses HelperAidlStub and implements isHelperEnabled. A
 * client passes the IBinder it received to asInterface, which returns the stub itself when it
 * lives in the same process, or otherwise a HelperAidlProxy that sends the call across processes.
 * Both sides must use the same DESCRIPTOR and transaction code, because the stub checks the
 * interface token before it answers.
 */
package com.alledex.helper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHelperAidlInterface extends IInterface
{
	boolean isHelperEnabled() throws RemoteException;

	public static abstract class HelperAidlStub extends Binder implements
			IHelperAidlInterface
	{
		/**
		 * The proxy writes this token into every request, and enforceInterface in onTransact
		 * checks it, so a peer that uses a different string fails the check.
		 */
		private static final String DESCRIPTOR = "com.alledex.uclasshelperforetoos.IHelperAidlInterface";
		static final int TRANSACTION_IS_ENABLED = 1;

		public HelperAidlStub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IHelperAidlInterface asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			IInterface localInterface = binder
					.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface returns the attached stub only when the binder belongs to this
			// process, so local calls skip parceling.
			if ((localInterface != null)
					&& (localInterface instanceof IHelperAidlInterface))
			{
				return (IHelperAidlInterface) localInterface;
			}
			return new HelperAidlProxy(binder);
		}
		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_IS_ENABLED:
				data.enforceInterface(DESCRIPTOR);
				boolean enabled = isHelperEnabled();
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, and the proxy reads any nonzero value as
				// true.
				reply.writeInt((enabled) ? 1 : 0);
				return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class HelperAidlProxy implements IHelperAidlInterface
		{
			private IBinder remote;

			HelperAidlProxy(IBinder binder)
			{
				this.remote = binder;
			} 
			@Override
			public boolean isHelperEnabled() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_IS_ENABLED, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally
				{
					reply.recycle();
					data.recycle();
				}
			} 
			@Override
			public IBinder asBinder()
			{
				return this.remote;
			} 
			public String getDescriptor() {
				return DESCRIPTOR;
			}
		}

	}

}
