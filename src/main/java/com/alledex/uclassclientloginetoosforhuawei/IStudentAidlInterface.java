/*
 * Defines a Binder IPC contract that exposes a status code, a running check and a restart command,
 * laid out the way AIDL-generated code is. A service subclasses StudentAidlStub and implements the
 * three methods. A client calls asInterface on the IBinder it holds and gets either the stub
 * itself, in the same process, or a StudentAidlProxy. The proxy packs each call into a Parcel,
 * sends it with the matching transaction code and unpacks the reply. Stub and proxy must share
 * DESCRIPTOR and the codes, and the order in which onTransact writes values must match the order
 * the proxy reads them.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStudentAidlInterface extends IInterface
{
    int getStatus() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void restart() throws RemoteException;

	public static abstract class StudentAidlStub extends Binder implements
			IStudentAidlInterface
	{
		/**
		 * The proxy writes this token first in every request, and onTransact checks it with
		 * enforceInterface before calling the method.
		 */
		private static final String DESCRIPTOR = "com.alledex.uclassclientloginetoosforhuawei.IStudentAidlInterface";
	    /**
	     * These codes are part of the wire format; renumbering one breaks callers built against
	     * the old numbers.
	     */
	    static final int TRANSACTION_GET_STATUS = 1;
	    static final int TRANSACTION_IS_RUNNING = 2;
	    static final int TRANSACTION_RESTART = 3;

		public StudentAidlStub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IStudentAidlInterface asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			IInterface localInterface = binder
					.queryLocalInterface(DESCRIPTOR);
			if ((localInterface != null)
					&& (localInterface instanceof IStudentAidlInterface))
			{
				return (IStudentAidlInterface) localInterface;
			}
			return new StudentAidlProxy(binder);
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
			// Lets a remote side ask which interface this binder implements.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
	        case TRANSACTION_GET_STATUS:
	            data.enforceInterface(DESCRIPTOR);
	            int statusResult = getStatus();
	            reply.writeNoException();
	            reply.writeInt(statusResult);
	            return true;
	        case TRANSACTION_IS_RUNNING:
                data.enforceInterface(DESCRIPTOR);
                boolean running = isRunning();
                reply.writeNoException();
                reply.writeInt((running) ? 1 : 0);
                return true;
	        case TRANSACTION_RESTART:
                // restart returns nothing, but the reply still carries the no-exception header
                // that the proxy's readException expects.
                data.enforceInterface(DESCRIPTOR);
                restart();
                reply.writeNoException();
                return true;
			default:
				break;
			}
			// Unknown codes fall through to Binder, which handles its own system transactions and
			// returns false for anything else.
			return super.onTransact(code, data, reply, flags);
		}

		private static class StudentAidlProxy implements IStudentAidlInterface
		{
			private IBinder remote;

			StudentAidlProxy(IBinder binder)
			{
				this.remote = binder;
			} 
            @Override
            public int getStatus() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_GET_STATUS, data, reply, 0);
                    // Rethrows on the caller's side any exception the stub reported, before any
                    // result is read.
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    // Parcels come from a shared pool and go back to it in finally, so they are
                    // recycled on success and on RemoteException alike.
                    reply.recycle();
                    data.recycle();
                }
            }			
			@Override
			public boolean isRunning() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_IS_RUNNING, data, reply, 0);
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
            @Override
            public void restart() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_RESTART, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

			public String getDescriptor() {
				return DESCRIPTOR;
			}
		}

	}

}
