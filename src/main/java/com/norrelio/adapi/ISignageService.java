package com.norrelio.adapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Binder interface of the signage service.
 */
public interface ISignageService extends IInterface
{
	/**
     * Removes all user CA certificates.
     * 
     * @return true if they were removed, false otherwise.
     */
    public boolean uninstallAllUserCaCerts();

    /**
     * Evaluates whether the service is ready to process requests.
     *
	 * @return whether the service is ready or not.
     * @throws RemoteException
     */
    public boolean isReady() throws RemoteException;

    /**
     * Enables or disables the service managers.
     * @throws RemoteException
     */
    public void setEnabled( boolean enabled ) throws RemoteException;

	/**
	 * Returns the states of the service policies as a JSON object text.
     * @throws RemoteException
	 */
	public String getPolicyStates() throws RemoteException;

	/**
	 * Provides an interface for accessing the file service.
     * @throws RemoteException
	 */
	public IFileManager getFileManager() throws RemoteException;

	/**
	 * Provides an interface for accessing the certificate service.
	 * @return instance of the certificate manager.
	 * @throws RemoteException
	 */
    public ICertificateManager getCertificateManager() throws RemoteException;

    /**
	 * Provides an interface for accessing the license service.
     * @throws RemoteException
	 */
    public ILicenseManager getLicenseManager() throws RemoteException;

    /**
	 * Provides an interface for accessing the solutions service.
     * @throws RemoteException
	 */
    public ISolutionManager getSolutionManager() throws RemoteException;

	/**
	 * Provides an interface for accessing the system update service.
	 * @return instance of the system update manager.
	 * @throws RemoteException
	 */
	public ISystemUpdateManager getSystemUpdateManager() throws RemoteException;

    /**
	 * Provides an interface for accessing the session service.
	 * @return instance of the session manager.
     * @throws RemoteException
	 */
    public ISessionManager getSessionManager() throws RemoteException;

    /**
	 * Provides an interface for accessing the calendar service.
     * @throws RemoteException
	 */
    public ICalendarManager getCalendarManager() throws RemoteException;

    /**
     * Returns the preference manager.
     * @return instance of the preference manager.
     * @throws RemoteException
     */
    public IPreferenceManager getPreferenceManager() throws RemoteException;

    /**
	 * Provides an interface for accessing the log manager service.
     * @throws RemoteException
	 */
    public ILogManager getLogManager() throws RemoteException;

    /**
     * Returns the user manager.
     * @return instance of the user manager.
     */
    public IUserManager getUserManager() throws RemoteException;

	/**
	 * Provides an interface for accessing the proxy service.
	 */
    public IProxyManager getProxyManager();
    
    /**
     * Returns the task manager.
     * @return instance of the task manager.
     * @throws RemoteException
     */
    public ITaskManager getTaskManager() throws RemoteException;

    /**
     * Returns the USB dock manager.
     * @return instance of the USB dock manager.
     * @throws RemoteException
     */
    public IUsbDockManager getUsbDockManager() throws RemoteException;

    /**
     * Returns the notification manager.
     * @return instance of the notification manager.
     * @throws RemoteException
     */
    public INotificationManager getNotificationManager() throws RemoteException;

    /** 
     * Returns the value associated with the key.
     * @param key key to look up.
     * @throws RemoteException
     */
    public String lookupValue( String key ) throws RemoteException;

    public String processString( String path );

    /**
     * Removes the entry.
     * @param key name of the entry.
     */
    public void removeEntry( String key );

    /**
     * Verifies the list of entries against the property.
     */
    public boolean verifyEntries( String property, ArrayList entries );

    /**
     * Installs a CA certificate.
     * @param data the encoded certificate.
     * @return true if the certificate was installed, false otherwise.
     */
    public boolean installCaCert( byte[] data );

    /**
     * Uninstalls a CA certificate.
     * @param property the encoded certificate.
     * @return true if the certificate was uninstalled, false otherwise.
     */
    public boolean uninstallCaCert( byte[] property );

    /**
     * Applies the current configuration of the system.
     * @param pause whether to pause the lifecycle of this service.
     * @param state part of the configuration that contains last state of managers and modules.
     */
    public void applyConfig( boolean pause, Bundle state );

    /**
     * Updates a setting of this service.
     *
     * @param index identifies the settings to update.
     * @param value specifies the settings to update.
     */
    public void updateSetting( int index, String value );

    /**
     * Populates the bundle with the states of the modules and solutions.
     * @param bundle the collection of modules and solutions states.
     * @return true when successful, false otherwise.
     */
    public boolean populateBundle( Bundle bundle );

    /**
     * Returns the local service.
     * @return instance of the local service.
     * @throws RemoteException
     */
    public ILocalService getLocalService() throws RemoteException;

    /**
     * Returns the USB service.
     * @return instance of the USB service.
     * @throws RemoteException
     */
    public ILocalService getUsbService() throws RemoteException;

	/**
	 * Server-side binder base that dispatches incoming transactions to this interface.
	 */
	public static abstract class Stub extends Binder implements ISignageService 
	{
		public Stub() 
		{
			// Registering under DESCRIPTOR is what lets asInterface hand back this object instead
			// of a proxy when caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the local implementation if present, otherwise a proxy for the remote binder.
		 */
		public static ISignageService asInterface(IBinder obj)
		{
			// A null binder yields null rather than a proxy.
			if ((obj==null)) return null;

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process, queryLocalInterface returns the object attached by the
			// constructor. Calls then go straight to the implementation without any parceling.
			if (((iin!=null)&&(iin instanceof ISignageService))) return  ((ISignageService)iin);

			// Any other binder is wrapped without checking its descriptor. A mismatch only shows
			// up when the remote side's enforceInterface rejects the first call.
			Proxy proxy = new Proxy();
			proxy.remote = obj;
			return proxy;
		}

		public static final String DESCRIPTOR = "com.norrelio.adapi.ISignageService";

		private static final int INTERFACE_TRANSACTION = IBinder.INTERFACE_TRANSACTION;
		/**
		 * These codes are the wire protocol shared with the proxy and with any client built
		 * against it. Renumbering one breaks callers that still send the old value. Each must be
		 * unique, which the switch enforces, since duplicate case labels do not compile.
		 */
		private static final int TRANSLATION_RESOURCE_ID = 1;
		private static final int PROCESS_STRING_TRANSACTION_CODE = 2;
		private static final int IS_READY_TRANSACTION_CODE = 3;
		private static final int GET_VERSION_CODE_TRANSACTION_CODE = 4;
		private static final int UPDATE_SETTING_TRANSACTION_CODE = 5;
		private static final int REMOVE_TRANSACTION_CODE = 6;
		private static final int GET_CERTIFICATE_MANAGER_TRANSACTION_CODE = 7;
		private static final int GET_CALENDAR_MANAGER_TRANSACTION_CODE = 8;
		private static final int GET_SESSION_MANAGER_TRANSACTION_CODE = 9;
		private static final int GET_SOLUTION_MANAGER_TRANSACTION_CODE = 10;
		private static final int GET_TASK_MANAGER_TRANSACTION_CODE = 11;
		private static final int GET_POLICY_STATES_TRANSACTION_CODE = 12;
		private static final int GET_USER_MANAGER_TRANSACTION_CODE = 13;
		private static final int GET_LOG_MANAGER_TRANSACTION_CODE = 14;
		private static final int GET_PROXY_MANAGER_TRANSACTION_CODE = 15;
		private static final int GET_LICENSE_MANAGER_TRANSACTION_CODE = 16;
		private static final int GET_SYSTEM_UPDATE_MANAGER_TRANSACTION_CODE = 17;
		private static final int APPLY_CONFIG_TRANSACTION_CODE = 18;
		private static final int POPULATE_BUNDLE_TRANSACTION_CODE = 19;
		private static final int GET_PREFERENCE_MANAGER_TRANSACTION_CODE = 20;
		private static final int GET_FILE_MANAGER_TRANSACTION_CODE = 21;
		private static final int GET_USB_DOCK_MANAGER_TRANSACTION_CODE = 22;
		private static final int GET_NOTIFICATION_MANAGER_TRANSACTION_CODE = 23;
		private static final int GET_LOCAL_SERVICE_TRANSACTION_CODE = 1005;
		private static final int GET_USB_SERVICE_TRANSACTION_CODE = 1006;
		private static final int SET_ENABLED_TRANSACTION_CODE = 1007;
		private static final int VERIFY_ENTRIES_TRANSACTION_CODE = 1001;
		private static final int INSTALL_CA_CERT_TRANSACTION_CODE = 1002;
		private static final int UNINSTALL_CA_CERT_TRANSACTION_CODE = 1003;
		private static final int UNINSTALL_ALL_USER_CA_CERTS_TRANSACTION_CODE = 1004;
		
		@Override
		public final boolean onTransact( final int code, final Parcel data, final Parcel reply, final int flags ) throws RemoteException
		{
			final boolean result;
			// Only codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION must start with the
			// interface token. Every code from 1 to 23 and from 1001 to 1007 falls in that range,
			// so each call must write the token before its arguments. INTERFACE_TRANSACTION lies
			// outside the range and carries no token.
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
			{
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				// The interface query reply holds only the descriptor, with no exception header,
				// because getInterfaceDescriptor reads the string directly.
				return true;
			case TRANSLATION_RESOURCE_ID:
				
				// The key is whatever string the caller wrote, and it may be null.
				final String value = lookupValue(data.readString());
				reply.writeNoException();
				reply.writeString(value);
				return true;
			case PROCESS_STRING_TRANSACTION_CODE:

				final String processed = processString(data.readString());
				reply.writeNoException();
				reply.writeString(processed);
				return true;
			case IS_READY_TRANSACTION_CODE:
				
				result = isReady();
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			case GET_VERSION_CODE_TRANSACTION_CODE:
				
				// fixed version code reported to clients
				reply.writeNoException();
				// This is answered with a constant int, without reading data or calling any
				// method. Code 12, by contrast, returns the policy states as a string.
				reply.writeInt(20241023);
				return true;
			case UPDATE_SETTING_TRANSACTION_CODE:
				
				final String cfg = data.readString();
				// The value string is read into a local before the index, so on the wire the
				// string comes first and the int second. Reading both inline as arguments would
				// take the int first, because Java evaluates arguments left to right. A caller
				// must write the value before the index.
				updateSetting( data.readInt(), cfg);
				reply.writeNoException();
				return true;
			case REMOVE_TRANSACTION_CODE:
				
				removeEntry(data.readString());
				reply.writeNoException();
				return true;
			case GET_CERTIFICATE_MANAGER_TRANSACTION_CODE:
				
				final ICertificateManager certificateManager = this.getCertificateManager();
				reply.writeNoException();
				// writeStrongInterface sends the manager's binder, or a null binder when the
				// manager is null. The client resolves it through the matching Stub.asInterface.
				reply.writeStrongInterface(certificateManager);
				return true;
			case GET_CALENDAR_MANAGER_TRANSACTION_CODE:
				
				final ICalendarManager calendarManager = this.getCalendarManager();
				reply.writeNoException();
				reply.writeStrongInterface(calendarManager);
				return true;
			case GET_SESSION_MANAGER_TRANSACTION_CODE:
				
				final ISessionManager sessionManager = this.getSessionManager();
				reply.writeNoException();
				reply.writeStrongInterface(sessionManager);
				return true;
			case GET_SOLUTION_MANAGER_TRANSACTION_CODE:
				
				final ISolutionManager solutionManager = this.getSolutionManager();
				reply.writeNoException();
				reply.writeStrongInterface(solutionManager);
				return true;
			case GET_TASK_MANAGER_TRANSACTION_CODE:
				
				final ITaskManager taskManager = this.getTaskManager();
				reply.writeNoException();
				reply.writeStrongInterface(taskManager);
				return true;
			case GET_POLICY_STATES_TRANSACTION_CODE:

				final String version = getPolicyStates();
				reply.writeNoException();
				reply.writeString(version);
				return true;			
			case GET_USER_MANAGER_TRANSACTION_CODE:

				final IUserManager userManager = this.getUserManager();
				reply.writeNoException();
				reply.writeStrongInterface(userManager);
				return true;
			case GET_LOG_MANAGER_TRANSACTION_CODE:

				final ILogManager logManager = this.getLogManager();
				reply.writeNoException();
				reply.writeStrongInterface(logManager);
				return true;
			case GET_PROXY_MANAGER_TRANSACTION_CODE:
				
				final IProxyManager proxyManager = this.getProxyManager();
				reply.writeNoException();
				reply.writeStrongInterface(proxyManager);
				return true;
			case GET_LICENSE_MANAGER_TRANSACTION_CODE:

				final ILicenseManager licenseManager = this.getLicenseManager();
				reply.writeNoException();
				reply.writeStrongInterface(licenseManager);
				return true;
			case GET_SYSTEM_UPDATE_MANAGER_TRANSACTION_CODE:
				
				final ISystemUpdateManager manager = this.getSystemUpdateManager();
				reply.writeNoException();
				reply.writeStrongInterface(manager);
				return true;
			case APPLY_CONFIG_TRANSACTION_CODE:
				
				// The pause flag travels as an int, and any nonzero value means true.
				final boolean pause = 0 != data.readInt();
				// A presence int follows the pause flag. Only a nonzero marker means a Bundle
				// follows, and zero passes null as the state. A caller that leaves out the marker
				// shifts every later read.
				applyConfig( pause, (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null );
				reply.writeNoException();
				return true;	
			case POPULATE_BUNDLE_TRANSACTION_CODE:
				
				final Bundle bundle = new Bundle();
				result = populateBundle(bundle);
				reply.writeNoException();
				reply.writeInt( result ?1:0);
				// The marker 1 is always written because a Bundle is always sent, even when
				// populateBundle returned false. The caller therefore reads the result, then the
				// marker, then the bundle. Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
				reply.writeInt(1);
				bundle.writeToParcel(reply,1);
				return true;
			case GET_PREFERENCE_MANAGER_TRANSACTION_CODE:

				final IPreferenceManager preferenceManager = this.getPreferenceManager();
				reply.writeNoException();
				reply.writeStrongInterface(preferenceManager);
				return true;
			case GET_FILE_MANAGER_TRANSACTION_CODE:

				final IFileManager fileManager = this.getFileManager();
				reply.writeNoException();
				reply.writeStrongInterface(fileManager);
				return true;
			case GET_USB_DOCK_MANAGER_TRANSACTION_CODE:

				final IUsbDockManager usbDockManager = this.getUsbDockManager();
				reply.writeNoException();
				reply.writeStrongInterface(usbDockManager);
				return true;
			case GET_NOTIFICATION_MANAGER_TRANSACTION_CODE:

				final INotificationManager notificationManager = this.getNotificationManager();
				reply.writeNoException();
				reply.writeStrongInterface(notificationManager);
				return true;
			case GET_LOCAL_SERVICE_TRANSACTION_CODE:
				
				final ILocalService localService = this.getLocalService();
				reply.writeNoException();
				reply.writeStrongInterface(localService);
				return true;
			case GET_USB_SERVICE_TRANSACTION_CODE:
				
				final ILocalService backupLocalService = this.getUsbService();
				reply.writeNoException();
				reply.writeStrongInterface(backupLocalService);
				return true;
			case SET_ENABLED_TRANSACTION_CODE:
				
				final boolean enabled = 0 != data.readInt();
				setEnabled( enabled );
				reply.writeNoException();
				return true;
			case VERIFY_ENTRIES_TRANSACTION_CODE:
				
				// createStringArrayList yields null when the caller wrote a null list, so
				// verifyEntries receives null entries in that case.
				result = verifyEntries( data.readString(), data.createStringArrayList());
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			case INSTALL_CA_CERT_TRANSACTION_CODE:
				
				// createByteArray yields null when the caller wrote a null array.
				result = installCaCert( data.createByteArray());
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			case UNINSTALL_CA_CERT_TRANSACTION_CODE:
				
				result = uninstallCaCert( data.createByteArray());
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			case UNINSTALL_ALL_USER_CA_CERTS_TRANSACTION_CODE:

				result = uninstallAllUserCaCerts();
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			}
			// Codes not listed here, such as ping or dump, fall through to Binder's default
			// handling, which returns false for codes it does not know.
			return super.onTransact(code, data, reply, flags);
		}
		
		@Override public final IBinder asBinder() 
		{
			// The stub is itself the binder, so it returns this, whereas the proxy returns its
			// remote binder.
			return this;
		}

		public static class Proxy implements ISignageService 
		{
			/**
			 * This must be set before any call is made; asInterface assigns it right after
			 * construction.
			 */
			public IBinder remote;

			@Override
			public final ICertificateManager getCertificateManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					// Flags 0 make the call synchronous, so the reply is filled in when transact
					// returns.
					remote.transact( GET_CERTIFICATE_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					// This rethrows any exception the stub wrote in place of writeNoException. It
					// must run before the result is read, because the stub writes the exception
					// header ahead of the result.
					reply.readException();
					return (ICertificateManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					// Parcels come from a shared pool, so both are recycled in finally, even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final ILicenseManager getLicenseManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_LICENSE_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ILicenseManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final ISystemUpdateManager getSystemUpdateManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_SYSTEM_UPDATE_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ISystemUpdateManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final ISolutionManager getSolutionManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_SOLUTION_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ISolutionManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final ISessionManager getSessionManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_SESSION_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ISessionManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final ITaskManager getTaskManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_TASK_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ITaskManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}			
			

			@Override
			public final ICalendarManager getCalendarManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_CALENDAR_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ICalendarManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final IProxyManager getProxyManager() 
			{
				return null;
			}

			@Override
			public final IPreferenceManager getPreferenceManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_PREFERENCE_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (IPreferenceManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final IFileManager getFileManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_FILE_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (IFileManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final IUserManager getUserManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_USER_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (IUserManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final ILogManager getLogManager() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_LOG_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (ILogManager.Stub.asInterface(reply.readStrongBinder()));
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean isReady() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( IS_READY_TRANSACTION_CODE/* code */, data, reply, 0 /*flags*/);
					reply.readException();
					// The stub writes 1 or 0, and any nonzero value reads as true.
					return (0 != reply.readInt());
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final IBinder asBinder() 
			{
				return this.remote;
			}

			@Override
			public final String getPolicyStates() throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_POLICY_STATES_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return reply.readString();
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final String lookupValue( String key ) throws RemoteException 
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try 
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					data.writeString(key);
					remote.transact( TRANSLATION_RESOURCE_ID, data, reply, 0 /*flags*/);
					reply.readException();
					return (reply.readString());
				} 
				finally 
				{
					reply.recycle();
					data.recycle();
				}
			}

			// not forwarded by the proxy
			@Override
			public final String processString( final String data ) 
			{
				return null;
			}

			@Override
			public final void removeEntry( final String entry ) 
			{
			}

			@Override
			public final void updateSetting( final int index, final String value ) 
			{
			}
			
			@Override
			public final void applyConfig( final boolean pause, final Bundle state ) 
			{
			}
			
			@Override
			public final boolean populateBundle( final Bundle bundle ) 
			{
				return false;
			}

			@Override
			public final IUsbDockManager getUsbDockManager() throws RemoteException 
			{				
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_USB_DOCK_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (IUsbDockManager.Stub.asInterface(reply.readStrongBinder()));
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final INotificationManager getNotificationManager() throws RemoteException 
			{				
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_NOTIFICATION_MANAGER_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					return (INotificationManager.Stub.asInterface(reply.readStrongBinder()));
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final ILocalService getLocalService() throws RemoteException 
			{				
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				ILocalService service;
				try
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_LOCAL_SERVICE_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					// A null binder from the stub means there is no local service, and it is
					// returned as null rather than wrapped.
					final IBinder binder = reply.readStrongBinder();
					// resolve to a local instance or wrap the binder in a proxy
					if (binder == null)
					{
						service = null;
					}
					else
					{
						// This literal must equal the descriptor the local service attaches.
						// Otherwise a same-process instance is wrapped in a proxy instead of being
						// returned directly.
						final IInterface iin = binder.queryLocalInterface("com.norrelio.adapi.ILocalService");
						if (iin != null && iin instanceof ILocalService)
						{
							service = (ILocalService) iin;
						}
						else
						{
							final ILocalService.Stub.Proxy proxy = new ILocalService.Stub.Proxy();
							proxy.remote = binder;
							service = proxy;
						}
					}
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				// The service is assigned on every path inside try, so it is returned only after
				// both parcels are recycled.
				return service;
			}
			
			@Override
			public final ILocalService getUsbService() throws RemoteException 
			{				
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				ILocalService service;
				try
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					remote.transact( GET_USB_SERVICE_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
					final IBinder binder = reply.readStrongBinder();
					// resolve to a local instance or wrap the binder in a proxy
					if (binder == null)
					{
						service = null;
					}
					else
					{
						final IInterface iin = binder.queryLocalInterface("com.norrelio.adapi.ILocalService");
						if (iin != null && iin instanceof ILocalService)
						{
							service = (ILocalService) iin;
						}
						else
						{
							final ILocalService.Stub.Proxy proxy = new ILocalService.Stub.Proxy();
							proxy.remote = binder;
							service = proxy;
						}
					}
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return service;
			}
			
			@Override
			public final void setEnabled( final boolean enabled ) throws RemoteException 
			{				
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(ISignageService.Stub.DESCRIPTOR);
					// Booleans travel as ints, and the stub treats any nonzero value as true.
					data.writeInt(enabled?1:0);
					remote.transact( SET_ENABLED_TRANSACTION_CODE, data, reply, 0 /*flags*/);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public final boolean verifyEntries( final String property, final ArrayList entries ) 
			{				
				return false;
			}
			
			@Override
			public final boolean installCaCert( final byte[] data ) 
			{				
				return false;
			}
			
			@Override
			public final boolean uninstallCaCert( final byte[] data ) 
			{				
				return false;
			}
			
			@Override
			public final boolean uninstallAllUserCaCerts() 
			{				
				return false;
			}
		}
	}
}
