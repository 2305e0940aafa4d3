/*
 * Runs solution synchronization as a bound and started Android service, storing solutions and
 * their components in a Room database and bringing each component (APK, split APK, media file or
 * calendar event) to its declared target through a per-type state machine. Work enters through
 * binder queries, start intents queued in pendingIntents, package, download and time broadcasts,
 * and network callbacks; most of these end by opening refreshCondition or updateCondition to wake
 * whatever waits on them. Each step persists the component through saveComponent, or through
 * resetComponent, which also tears down install sessions, downloads and files. Ids of solutions
 * with reset components are collected in pendingDataIds so updateSolutionState can derive the
 * aggregate state and notify registered callbacks.
 */
package com.norrelio.console;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.common.io.ByteStreams;
import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.compat.admin.InstallWindow;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.util.AdapiUrlSubstitutor;
import com.norrelio.util.CallableRunner;

import java.time.LocalTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Hex;
import org.brotli.dec.BrotliInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionManagerService extends Service {
	/**
	 * Both HTTP timeouts are applied in updateCheckResult and are set to 30 seconds, which is
	 * 30000 ms after the int cast, in the static block below.
	 */
	public static final int connectTimeoutMs;
	public static final int readTimeoutMs;
	
	static {
		connectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(30);
		readTimeoutMs = (int) TimeUnit.SECONDS.toMillis(30);
	}
	
	/**
	 * Registered in onCreate for time and time zone changes and unregistered in onDestroy.
	 */
	public BroadcastReceiver timeReceiver;
	/**
	 * Solution ids added by resetComponent, one per reset component; a component without a
	 * solution adds null, which a HashSet accepts and updateSolutionState ignores.
	 */
	public HashSet<Long> pendingDataIds;
	/**
	 * The update window fields are written together under lock by updateSyncWindow; both ends are
	 * null when no usable window is configured.
	 */
	public LocalTime windowStart;
	public LocalTime windowEnd;
	/**
	 * True when the window's end reached minute 1440 or later, in which case windowEnd is stored
	 * as midnight.
	 */
	public boolean windowOvernight;
	public DefaultSettings settings;
	public int builtinRevision;
	public SolutionDatabase database;
	public SolutionAccess access;
	public Thread refreshThread;
	public Thread updateThread;
	public String componentUriPrefix;
	public String solutionUriFormat;
	public ICalendarManager calendarManager;
	public ServiceConnection calendarConnection;
	public PackageManager packageManager;
	public PackageInstaller packageInstaller;
	public DownloadManager downloadManager;
	public ConnectivityManagerCompat connectivityCompat;
	public SharedPreferences prefs;
	/**
	 * Tracks the last known connectivity so the network callbacks only wake updateCondition on a
	 * real change.
	 */
	public boolean networkConnected;
	/**
	 * Stop flags set by onDestroy before the matching condition is opened, so a thread woken by
	 * that open can see the flag.
	 */
	public boolean refreshStopped;
	public boolean updateStopped;
	/**
	 * Guarded by synchronizing on the set itself; notifySolutionChanged copies it before making
	 * any remote call.
	 */
	public HashSet<IGeneralCallback> callbacks;
	/**
	 * Start intents waiting to be handled; enqueueIntent and drainPendingIntents both lock on this
	 * list so an intent is drained exactly once.
	 */
	public ArrayList<Intent> pendingIntents;
	public BroadcastReceiver downloadReceiver;
	public BroadcastReceiver packageReceiver;
	/**
	 * Guards the three update window fields.
	 */
	public final Object lock = new Object();
	/**
	 * Set in onCreate when the revision stored in preferences already equals or exceeds the
	 * resource revision.
	 */
	public final AtomicBoolean builtinInstalled = new AtomicBoolean(false);
	/**
	 * Both conditions start open, so the first wait on either returns immediately.
	 */
	public final ConditionVariable refreshCondition = new ConditionVariable(true);
	public final ConditionVariable updateCondition = new ConditionVariable(true);
	
	/**
	 * Recomputes the update window whenever its preference key changes; any other key is ignored.
	 */
	public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("solutionUpdateWindow".equals(key))
				updateSyncWindow();
		}
	};
	
	/**
	 * All three callbacks flip networkConnected only on a transition and open updateCondition, so
	 * repeated availability reports cause no extra wake-ups.
	 */
	public final ConnectivityManagerCompat.NetworkCallbackCompat networkCallback = new ConnectivityManagerCompat.NetworkCallbackCompat() {
		@Override
		public void onAvailable() {
			if (!networkConnected) {
				networkConnected = true;
				updateCondition.open();
			}
		}
		
		@Override
		public void onLost() {
			if (networkConnected) {
				networkConnected = false;
				updateCondition.open();
			}
		}
		
		@Override
		public void onUnavailable() {
			if (networkConnected) {
				networkConnected = false;
				updateCondition.open();
			}
		}
	};
	
	/**
	 * The parameterless binder methods pass forUser as false to their flagged counterparts. Every
	 * flagged method builds a SolutionQueryTask with a fixed integer code and runs it through
	 * CallableRunner; all except fetchWithFlag open refreshCondition in a finally block, so it
	 * opens even when the call throws, and codes 1, 3 and 5 also open updateCondition.
	 */
	public final ISolutionManager.Stub binder = new ISolutionManager.Stub() {
		@Override
		public final void unregisterCallback(IBinder callback) {
			synchronized (callbacks) {
				callbacks.removeIf(registered -> registered.asBinder() == callback);
			}
		}
		
		@Override
		public final String findEntry(String name) {
			return readWithFlag(name, false);
		}
		
		@Override
		public final String getValue(String name) {
			return fetchWithFlag(name, false);
		}
		
		@Override
		public final String resolveName(String name) {
			return applyWithFlag(name, false);
		}
		
		@Override
		public final String queryValue(String name) {
			return queryWithFlag(name, false);
		}
		
		@Override
		public final String fetchItem(String name) {
			return loadWithFlag(name, false);
		}
		
		// The only flagged query that opens neither condition afterwards.
		@Override
		public final String fetchWithFlag(String name, boolean forUser) {
			return CallableRunner.of(new SolutionQueryTask(access, 4)).call(forUser, name);
		}
		
		@Override
		public final String readWithFlag(String name, boolean forUser) {
			try {
				return CallableRunner.of(new SolutionQueryTask(access, 2)).call(forUser, name);
			} finally {
				refreshCondition.open();
			}
		}
		
		@Override
		public final String loadWithFlag(String name, boolean forUser) {
			try {
				return CallableRunner.of(new SolutionQueryTask(access, 1)).call(forUser, name);
			} finally {
				refreshCondition.open();
				updateCondition.open();
			}
		}
		
		@Override
		public final String queryWithFlag(String name, boolean forUser) {
			try {
				return CallableRunner.of(new SolutionQueryTask(access, 0)).call(forUser, name);
			} finally {
				refreshCondition.open();
			}
		}
		
		@Override
		public final String applyWithFlag(String name, boolean forUser) {
			try {
				return CallableRunner.of(new SolutionQueryTask(access, 3)).call(forUser, name);
			} finally {
				refreshCondition.open();
				updateCondition.open();
			}
		}
		
		@Override
		public final String lookupKey(String name) {
			return checkWithFlag(name, false);
		}
		
		@Override
		public final void registerCallback(IBinder callback) {
			synchronized (callbacks) {
				callbacks.add(IGeneralCallback.Stub.asInterface(callback));
			}
		}
		
		@Override
		public final String checkWithFlag(String name, boolean forUser) {
			try {
				return CallableRunner.of(new SolutionQueryTask(access, 5)).call(forUser, name);
			} finally {
				refreshCondition.open();
				updateCondition.open();
			}
		}
	};
	
	/**
	 * Returns false only for a removal broadcast that carries EXTRA_REPLACING, which is the first
	 * half of a package update; every other action, including plain removals, returns true.
	 */
	private static boolean isPackageReplacedOrRemoved(Intent intent) {
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) &&
			intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
			return false;
		return true;
	}
	
	/**
	 * Hashes the file in 64 KiB chunks and compares it in constant time with the expected hex
	 * digest. Any exception, such as an unknown algorithm, a missing file or an odd-length
	 * checksum string, yields false.
	 */
	public static boolean verifyFileChecksum(String filePath, String checksum, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			
			byte[] buf = new byte[64 * 1024];
			try (InputStream in = new FileInputStream(filePath)) {
				int len;
				while ((len = in.read(buf)) > 0)
					md.update(buf, 0, len);
			}
			
			// Non-hex characters are stripped first, so a checksum written as "ab:cd:ef" is
			// compared as the bytes ab cd ef.
			byte[] c = Hex.decodeHex(checksum.replaceAll("[^0-9a-fA-F]", "").toCharArray());
			return MessageDigest.isEqual(md.digest(), c);
		} catch (Throwable ignored) {}
		
		return false;
	}
	
	/**
	 * Returns true when the digest of any signer certificate matches the expected fingerprint;
	 * missing signing data or an unknown algorithm ends in the catch and returns false.
	 */
	public static boolean verifyPackageSignature(PackageInfo packageInfo, String fingerprint, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			
			List<Signature> signatures;
			// On API 28 and later the current signers are checked together with the certificate
			// history, so an app whose key was rotated still matches a fingerprint of an older
			// key.
			if (Build.VERSION.SDK_INT >= 28) {
				SigningInfo si = packageInfo.signingInfo;
				signatures = new ArrayList<>();
				signatures.addAll(Arrays.asList(si.getApkContentsSigners()));
				if (si.hasPastSigningCertificates()) {
					// support key rotation by including previous signatures
					signatures.addAll(Arrays.asList(si.getSigningCertificateHistory()));
				}
			} else {
				signatures = Arrays.asList(packageInfo.signatures);
			}
			
			// Separators are stripped like in verifyFileChecksum, so colon-separated fingerprints
			// are accepted.
			byte[] expectedFingerprint = Hex.decodeHex(fingerprint.replaceAll("[^0-9a-fA-F]", "").toCharArray());
			
			for (Signature sign : signatures) {
				byte[] b = md.digest(sign.toByteArray());
				if (MessageDigest.isEqual(b, expectedFingerprint))
					return true;
			}
		} catch (Throwable ignored) {}
		
		return false;
	}
	
	/**
	 * Wraps the response body in the decoder matching Content-Encoding; these are the same three
	 * encodings updateCheckResult advertises in Accept-Encoding.
	 */
	public static InputStream openDecodedStream(HttpURLConnection connection) throws IOException {
		InputStream inputStream = connection.getInputStream();
		
		String contentEncoding = connection.getContentEncoding();
		// A missing header means an unencoded body, which is returned as is.
		if (inputStream == null || contentEncoding == null)
			return inputStream;
		
		switch (contentEncoding) {
			case "gzip": return new GZIPInputStream(inputStream);
			case "deflate": return new InflaterInputStream(inputStream);
			case "br": return new BrotliInputStream(inputStream);
		}
		
		// Any other encoding name fails the request, which updateCheckResult treats like a network
		// error.
		throw new IOException(contentEncoding + " encoding is not supported");
	}
	
	/**
	 * On API 28 and later getLongVersionCode includes the major version in the upper 32 bits, so
	 * every comparison with the declared versionCode uses this value.
	 */
	public static long getVersionCodeLong(PackageInfo packageInfo) {
		if (Build.VERSION.SDK_INT >= 28)
			return packageInfo.getLongVersionCode();
		else
			return packageInfo.versionCode;
	}
	
	/**
	 * Handles the PackageInstaller status intent that arrives through the component's sync
	 * PendingIntent. It acts only when the component is installing and the intent's session id
	 * equals the stored apkInstallId; otherwise it just logs. Success marks the install finished
	 * and keeps the state with result 100 so the next sync pass completes it, while any failure
	 * status sets a failure state with result 300 and resets the component.
	 */
	public final void updateApkInstallSession(SolutionComponent component, Intent intent) throws JSONException {
		// ordinal 14: installing
		if (component.taskState != null && intent != null &&
			component.state.ordinal() == 14) {
			
			final int id1 = component.taskState.getInt("apkInstallId");
			final int id2 = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
			final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			
			// A status for a different session, for example one left from an abandoned earlier
			// attempt, falls through to the log below.
			if (id1 == id2) {
				switch (status) {
					case PackageInstaller.STATUS_SUCCESS:
						component.taskState.put("installFinished", true);
						component.taskState.put("progress", 1);
						component.taskState.putOpt("installedPackageName", intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME));
						component.state = component.state;
						component.result = 100;
						saveComponent(component);
						break;
					
					// A conflict and an incompatible or invalid package get their own failure
					// states; every other status becomes INSTALL_FAILED.
					case PackageInstaller.STATUS_FAILURE_CONFLICT:
						component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CONFLICT;
						component.result = 300;
						resetComponent(component);
						break;
					
					case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
					case PackageInstaller.STATUS_FAILURE_INVALID:
						component.state = SolutionComponent.ComponentState.VERIFY_FAILED_INVALID;
						component.result = 300;
						resetComponent(component);
						break;
					
					default:
						component.state = SolutionComponent.ComponentState.INSTALL_FAILED;
						component.result = 300;
						resetComponent(component);
						break;
				}
				return;
			}
		}
		Log.e("SolutionManagerService", "unexpected updateApkInstallSession() call");
	}
	
	/**
	 * Handles the uninstall result intent for a component in the uninstalling state by marking the
	 * uninstall finished with result 100, so syncApkComponent moves on to downloading on its next
	 * pass.
	 */
	public final void onApkUninstallSession(SolutionComponent component, Intent intent) throws JSONException {
		// ordinal 12: uninstalling
		if (component.taskState != null && intent != null &&
			component.state.ordinal() == 12) {
			
			component.taskState.getInt("apkUninstallId");
			component.taskState.put("uninstallFinished", true);
			component.taskState.put("progress", 1);
			component.state = component.state;
			component.result = 100;
			saveComponent(component);
			
			return;
		}
		Log.e("SolutionManagerService", "unexpected onApkUninstallSession() call");
	}
	
	/**
	 * Writes the component's state name, result, session id and task state JSON to the row with
	 * the component's id and returns the number of updated rows. The shared prepared statement is
	 * acquired from the access implementation and released in a finally block so it can be reused.
	 */
	public final int saveComponent(SolutionComponent component) {
		final long id = component.id;
		final SolutionComponent.ComponentState state = component.state;
		final int result = component.result;
		final String sessionId = component.sessionId;
		final JSONObject taskState = component.taskState;
		
		// The shared update statement is reached through the generated access implementation, so
		// access has to be the Room-generated SolutionAccess_Impl.
		SolutionAccess_Impl impl = (SolutionAccess_Impl) access;
		RoomDatabase db = impl.database;
		db.assertNotSuspendingTransaction();
		SharedSQLiteStatement updateStatement = impl.__preparedStmtOfUpdateComponentState;
		SupportSQLiteStatement statement = updateStatement.acquire();
		
		// Parameters follow the statement's order: state, result, session id, task state, then id;
		// nulls are bound explicitly because the statement may be reused.
		String stateName = (state == null) ? null : state.name();
		if (stateName == null)
			statement.bindNull(1);
		else
			statement.bindString(1, stateName);
		statement.bindLong(2, result);
		if (sessionId == null)
			statement.bindNull(3);
		else
			statement.bindString(3, sessionId);
		String taskStateString = GenericConverters.jsonToString(taskState);
		if (taskStateString == null)
			statement.bindNull(4);
		else
			statement.bindString(4, taskStateString);
		statement.bindLong(5, id);
		
		int count;
		// The update runs in its own transaction; the statement is released even if
		// beginTransaction or the update throws.
		try {
			db.beginTransaction();
			try {
				count = statement.executeUpdateDelete();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			updateStatement.release(statement);
		}
		return count;
	}
	
	/**
	 * Derives a solution's aggregate state from the results of all its components, sets or clears
	 * its refresh time, and writes the change back. Listeners are notified only when the state
	 * actually changed and the update touched a row.
	 */
	public final void updateSolutionState(Long dataId) {
		if (dataId == null)
			return;
		
		final SolutionData solution;
		if ((solution = access.getSolution(dataId)) == null)
			return;
		
		// collect component results
		
		SolutionAccess_Impl impl = (SolutionAccess_Impl) access;
		// Only the result column is needed; the name ordering does not affect the aggregation
		// below.
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT result FROM SolutionComponent WHERE dataId = ? ORDER BY name COLLATE NOCASE ASC", 1);
		query.bindLong(1, dataId);
		RoomDatabase db = impl.database;
		db.assertNotSuspendingTransaction();
		Cursor cursor = db.query(query, null);
		final int[] results;
		try {
			results = new int[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				results[index] = cursor.getInt(0);
				index++;
			}
		} finally {
			cursor.close();
			query.release();
		}
		
		// update solution state
		
		boolean errorResult = false;
		// Results 100 and 101 count as still running and 200 as success; any other value is an
		// error. For example results 200 and 100 leave completed false, giving SYNCING, while 200
		// and 300 give completed with an error.
		boolean completed = true;
		for (int result : results) {
			if (result == 100 || result == 101)
				completed = false;
			else if (result != 200)
				errorResult = true;
		}
		
		// With an error, a solution that was SYNCING becomes ERROR and any other becomes UNREADY.
		// With no error, a placeholder stays SYNCING and any other becomes READY; no components at
		// all also counts as completed without error.
		SolutionData.SolutionState state;
		if (completed) {
			if (errorResult) {
				if (solution.state == SolutionData.SolutionState.SYNCING)
					state = SolutionData.SolutionState.ERROR;
				else
					state = SolutionData.SolutionState.UNREADY;
			} else {
				if (!solution.isPlaceholder())
					state = SolutionData.SolutionState.READY;
				else
					state = SolutionData.SolutionState.SYNCING;
			}
		} else {
			state = SolutionData.SolutionState.SYNCING;
		}
		boolean notifyListener = false;
		boolean updateDb = false;
		
		// Leaving SYNCING records the current time as the last sync time.
		if (solution.state != state) {
			if (solution.state == SolutionData.SolutionState.SYNCING)
				solution.details.lastSyncTime = new Date();
			solution.state = state;
			notifyListener = true;
			updateDb = true;
		}
		
		// Settled solutions get a refresh time 3600000 ms, one hour of elapsedRealtime, ahead; for
		// any other state an existing refresh time is cleared, and either change forces a database
		// write.
		if (solution.state == SolutionData.SolutionState.READY ||
			solution.state == SolutionData.SolutionState.UNREADY) {
			// check again in one hour
			solution.refreshTime = SystemClock.elapsedRealtime() + 3600000L;
			updateDb = true;
		} else if (solution.refreshTime != null) {
			solution.refreshTime = null;
			updateDb = true;
		}
		
		if (!updateDb)
			return;
		
		// Values are copied before binding; the sequence id read with the solution is bound as the
		// fifth parameter next to the id.
		final long version = solution.sequenceId;
		final SolutionData.SolutionState newState = solution.state;
		final Long nextCheckTime = solution.refreshTime;
		final Date checkTime = solution.details.lastSyncTime;
		
		db.assertNotSuspendingTransaction();
		SharedSQLiteStatement updateStatement = impl.__preparedStmtOfUpdateSyncState;
		SupportSQLiteStatement statement = updateStatement.acquire();
		
		String stateName = (newState == null) ? null : newState.name();
		if (stateName == null)
			statement.bindNull(1);
		else
			statement.bindString(1, stateName);
		if (nextCheckTime == null)
			statement.bindNull(2);
		else
			statement.bindLong(2, nextCheckTime);
		Long checkTimeValue = GenericConverters.dateToEpochMillis(checkTime);
		if (checkTimeValue == null)
			statement.bindNull(3);
		else
			statement.bindLong(3, checkTimeValue);
		statement.bindLong(4, solution.id);
		statement.bindLong(5, version);
		
		int count;
		try {
			db.beginTransaction();
			try {
				count = statement.executeUpdateDelete();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			updateStatement.release(statement);
		}
		
		// The listener call depends on the row count, so an update that matched no row sends no
		// notification.
		if (notifyListener && count > 0)
			notifySolutionChanged(Arrays.asList(new String[] { solution.name }));
	}
	
	/**
	 * Polls DownloadManager for the component's downloadId while the component is in one of the
	 * download states and maps the download status onto the component. In-progress statuses keep
	 * result 100, success sets downloadFinished, and a missing row or any failure resets the
	 * component as DOWNLOAD_FAILED.
	 */
	public final void updateDownloadSession(SolutionComponent component) throws JSONException {
		// ordinals 2, 3, 4: download states
		if (component != null && component.taskState != null &&
			(component.state.ordinal() == 2 ||
				component.state.ordinal() == 3 ||
				component.state.ordinal() == 4)) {
			
			final long id = component.taskState.getLong("downloadId");
			
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
			try (Cursor cursor = downloadManager.query(query)) {
				final int state;
				
				if (cursor.moveToFirst()) {
					final long currentBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					final long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					
					// Progress is a fraction from 0 to 1: an unknown total, reported as -1, gives
					// 0, an empty download gives 1, and 25 of 100 bytes gives 0.25.
					if (totalBytes < 0)
						component.taskState.put("progress", 0);
					else if (totalBytes == 0)
						component.taskState.put("progress", 1);
					else
						component.taskState.put("progress", (double) currentBytes / totalBytes);
					
					state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				} else {
					// A download id that DownloadManager no longer knows is handled as a failed
					// download.
					state = DownloadManager.STATUS_FAILED;
				}
				
				switch (state) {
					case DownloadManager.STATUS_PENDING:
						component.state = SolutionComponent.ComponentState.DOWNLOAD_PENDING;
						component.result = 100;
						saveComponent(component);
						break;
					case DownloadManager.STATUS_RUNNING:
						component.state = SolutionComponent.ComponentState.DOWNLOADING;
						component.result = 100;
						saveComponent(component);
						break;
					case DownloadManager.STATUS_PAUSED:
						component.state = SolutionComponent.ComponentState.DOWNLOAD_PAUSED;
						component.result = 100;
						saveComponent(component);
						break;
					// Success keeps the downloading state with result 100; the sync loop sees
					// downloadFinished and advances to verifying.
					case DownloadManager.STATUS_SUCCESSFUL:
						component.taskState.put("downloadFinished", true);
						component.state = SolutionComponent.ComponentState.DOWNLOADING;
						component.result = 100;
						saveComponent(component);
						break;
					
					default:
						component.state = SolutionComponent.ComponentState.DOWNLOAD_FAILED;
						component.result = 300;
						resetComponent(component);
						break;
				}
				return;
			}
		}
		Log.e("SolutionManagerService", "unexpected updateDownloadSession() call");
	}
	
	/**
	 * Checks that the calendar event stored for this component still has the archive URI as its
	 * iCal source, the event JSON from params and a syncData reference pointing back to this
	 * solution and component. A missing calendar name or archive URI, or any exception including a
	 * missing calendar manager, returns false, which makes the callers rebuild the event.
	 */
	public final boolean isCalendarEventUpToDate(SolutionComponent component) {
		try {
			final String calendarName = component.taskState.optString("calendarName");
			if (calendarName.isEmpty())
				return false;
			final String icalUrl = component.taskState.optString("archiveContentUri");
			if (icalUrl.isEmpty())
				return false;
			
			// ensure event is up-to-date
			final JSONObject expectedEvent = component.params.optJSONObject("event");
			// Must match the syncData that createCalendarEvent writes, or the event is always seen
			// as stale.
			final String expectedSyncData = new JSONObject()
				.put("ref", buildSolutionUrl(component))
				.toString();
			
			JSONObject ev = new JSONObject()
				.put("name", calendarName);
			ev = new JSONObject(calendarManager.addEvent(ev.toString(), true));
			
			// String.valueOf makes two absent objects compare equal as "null", so an event without
			// an event object still matches params without one.
			return icalUrl.equals(ev.optString("ical")) &&
				String.valueOf(expectedEvent).equals(String.valueOf(ev.optJSONObject("event"))) &&
				expectedSyncData.equals(String.valueOf(ev.optJSONObject("syncData")));
		} catch (Exception ignored) {}
		
		return false;
	}
	
	/**
	 * Swaps the download keys for archive keys: the content URI comes from DownloadManager and the
	 * file path stays the same. With downloadId and downloadFilePath gone, a later resetComponent
	 * no longer removes the download entry or deletes the file through them.
	 */
	public final void moveDownloadToArchive(SolutionComponent component) throws JSONException {
		long downloadId = component.taskState.getLong("downloadId");
		String destFile = component.taskState.getString("downloadFilePath");
		String contentUri = downloadManager.getUriForDownloadedFile(downloadId).toString();
		
		component.taskState.put("archiveContentUri", contentUri);
		component.taskState.put("archiveFilePath", destFile);
		component.taskState.remove("downloadId");
		component.taskState.remove("downloadFilePath");
	}
	
	/**
	 * Polls the solution's update link, if any, and writes the outcome and the next check time.
	 * The body is fingerprinted by MD5 of at most its first 4096 bytes; only when that differs
	 * from the stored checksum is a diff object built from the body plus the update settings,
	 * user-edit flag and new check state. Without a link, both the diff and the next check time
	 * are written as null.
	 */
	public final void updateCheckResult(SolutionData s, Date now, boolean periodic) {
		final JSONObject r = s.update;
		final String name = s.name;
		final Long nextCheckDateTime;
		final JSONObject update;
		
		if (r != null && r.has("link")) {
			JSONObject diff = null;
			Long next;
			HttpURLConnection connection = null;
			try {
				final String repo = s.update.getString("link");
				
				URL url = new URL(AdapiUrlSubstitutor.substitute(this, repo));
				Log.d("SolutionManagerService", "check solution update for " + name + " using " + url);
				
				// A copy of the stored check state or a new object is mutated here and only
				// reaches the database inside the diff.
				final JSONObject checkState = (s.checkState != null) ? s.checkState : new JSONObject();
				
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(connectTimeoutMs);
				connection.setReadTimeout(readTimeoutMs);
				connection.setUseCaches(true);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
				// A stored ETag makes the server able to answer 304, which leaves diff null like
				// an unchanged checksum.
				if (checkState.has("etag"))
					connection.setRequestProperty("If-None-Match", checkState.getString("etag"));
				connection.connect();
				
				int code = connection.getResponseCode();
				if (code == 200) {
					// read content, compare checksum
					try (InputStream in = openDecodedStream(connection)) {
						// Bodies longer than 4096 bytes are truncated before hashing and parsing,
						// so a larger JSON document fails to parse and ends in the catch.
						byte[] b = ByteStreams.toByteArray(ByteStreams.limit(in, 4096));
						String checksumToCompare = new String(Hex.encodeHex(MessageDigest.getInstance("MD5").digest(b)));
						
						// For example a stored checksum from an earlier fetch that equals the new
						// MD5 means nothing changed, and no diff is written.
						if (!checksumToCompare.equals(checkState.optString("checksum"))) {
							checkState.put("checksum", checksumToCompare);
							checkState.put("checksumAlgorithm", "MD5");
							checkState.putOpt("etag", connection.getHeaderField("ETag"));
							
							// Bit 0 of the solution flags becomes allowUserEdit; the component map
							// is then rewritten key by key by ComponentUrlFixer with the request
							// URL.
							diff = new JSONObject(new String(b, StandardCharsets.UTF_8))
								.put("update", s.update)
								.put("allowUserEdit", (s.flags & 1) != 0)
								.put("checkState", checkState);
							
							JSONObject rp = diff.optJSONObject("components");
							if (rp != null)
								rp.keys().forEachRemaining(
									new ComponentUrlFixer(rp, url, 0));
							
							Log.d("SolutionManagerService", "solution update data changed, name=" + name);
						}
					}
				} else if (code != 304 && code != 404) {
					// 304 and 404 are both treated as no update; any other non-200 status goes to
					// the catch.
					throw new IOException("HTTP status " + code);
				}
				
				// retry sooner while the solution is still a placeholder
				next = (diff == null && s.isPlaceholder())
					? Long.valueOf(SystemClock.elapsedRealtime() + 1800000L)
					: periodic ? Long.valueOf(SystemClock.elapsedRealtime() + 14400000L) : null;
			} catch (Exception ex) {
				Log.e("SolutionManagerService", "solution update failed, name=" + name);
				// After a failure, periodic checks and placeholders retry in 1800000 ms, thirty
				// minutes; a one-off check of a regular solution schedules nothing. Without
				// failure, a placeholder with no diff also retries in thirty minutes, and other
				// periodic checks use 14400000 ms, four hours.
				next = (!periodic && !s.isPlaceholder()) ? null : Long.valueOf(SystemClock.elapsedRealtime() + 1800000L);
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			
			update = diff;
			nextCheckDateTime = next;
		} else {
			update = null;
			nextCheckDateTime = null;
		}
		
		final long id = s.id;
		final long version = s.sequenceId;
		SolutionAccess_Impl impl = (SolutionAccess_Impl) access;
		RoomDatabase db = impl.database;
		// The result is written through the access implementation's static helper inside one
		// transaction, together with the id, sequence id and check time.
		db.beginTransaction();
		try {
			SolutionAccess_Impl.updateCheckResult(impl, id, version, update, now, nextCheckDateTime);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Removes the archive keys from the task state and deletes the content URI and the file they
	 * point to; deletion failures are ignored, so the keys are gone even if a file remains.
	 */
	public final void deleteArchiveFiles(SolutionComponent component) {
		if (component != null && component.taskState != null) {
			Object obj = component.taskState.remove("archiveContentUri");
			if (obj instanceof String)
				try {
					getContentResolver().delete(Uri.parse((String) obj), null, null);
				} catch (Throwable ignored) {}
			
			obj = component.taskState.remove("archiveFilePath");
			if (obj instanceof String)
				try {
					new File((String) obj).delete();
				} catch (Throwable ignored) {}
		}
	}
	
	/**
	 * Removes the calendar name key and asks the calendar manager to delete that event; failures,
	 * including a missing manager, are ignored.
	 */
	public final void deleteCalendarEvent(SolutionComponent component) {
		if (component != null && component.taskState != null) {
			Object obj = component.taskState.remove("calendarName");
			if (obj instanceof String)
				try {
					String calendarName = (String) obj;
					calendarManager.removeEvent(new JSONObject().put("name", calendarName).toString(), true);
				} catch (Throwable ignored) {}
		}
	}
	
	/**
	 * Tears down everything the component's task state still references, keeps only the preserved
	 * task-state keys, marks the owning solution for re-evaluation and saves the component.
	 * Callers set the new state and result first; a result still at 100 or 101 is turned into
	 * ERROR with 300 here, so a reset component never looks in progress.
	 */
	public final int resetComponent(SolutionComponent component) {
		final JSONObject r = component.taskState;
		final Long dataId = component.dataId;
		
		if (r != null) {
			if (r.has("apkUninstallId")) {
				try {
					component.taskState.getInt("apkUninstallId");
				} catch (Throwable ignored) {}
			}
			
			// An open install session is abandoned so it cannot commit after the reset.
			if (component.taskState.has("apkInstallId")) {
				try {
					int installId = component.taskState.getInt("apkInstallId");
					PackageInstaller.Session session = packageInstaller.openSession(installId);
					if (session != null) {
						session.abandon();
						session.close();
					}
				} catch (Throwable ignored) {}
			}
			
			// The DownloadManager entry and the temporary download file are removed; keys already
			// swapped by moveDownloadToArchive are not affected here.
			if (component.taskState.has("downloadId")) {
				try {
					long downloadId = component.taskState.getLong("downloadId");
					downloadManager.remove(downloadId);
				} catch (Throwable ignored) {}
			}
			if (component.taskState.has("downloadFilePath"))
				try {
					new File(component.taskState.optString("downloadFilePath")).delete();
				} catch (Throwable ignored) {}
			
			{
				// Passing false adds FLAG_NO_CREATE, so an existing sync PendingIntent is looked
				// up and cancelled and none is created.
				PendingIntent pi = createSyncPendingIntent(component, false);
				if (pi != null)
					try {
						pi.cancel();
					} catch (Throwable ignored) {}
			}
			
			// keep persistable task state of components that belong to a solution
			final JSONObject preserveRuntime = (dataId != null) ? new JSONObject() : null;
			// Preserved keys are copied out and removed from the task state before the cleanup
			// calls below, so deleteArchiveFiles and deleteCalendarEvent never touch them. A
			// component without a solution keeps nothing and its task state becomes null.
			if (preserveRuntime != null) {
				for (SolutionComponent.PersistableTaskStateGroup group : SolutionComponent.preservedGroups)
					for (String key : group.preservedKeys)
						try {
							preserveRuntime.putOpt(key, component.taskState.opt(key));
						} catch (JSONException ignored) {}
				if (preserveRuntime.length() > 0) {
					for (Iterator<String> i = preserveRuntime.keys(); i.hasNext();)
						component.taskState.remove(i.next());
				}
			}
			
			deleteArchiveFiles(component);
			deleteCalendarEvent(component);
			
			if (component.taskState != null) {
				// A package installed by this component is uninstalled on reset only when params
				// allow it, this app is still its recorded installer and its lastUpdateTime equals
				// the one stored at install time; any other update of the package blocks the
				// uninstall.
				final JSONObject d = component.params;
				if (d.has("packageName") &&
					d.optBoolean("allowUninstall", false) &&
					component.taskState.has("lastPackageUpdateTime")) {
					try {
						PackageInfo packageInfo = getPackageInfo(d.getString("packageName"));
						
						// The uninstall callback is an immutable PendingIntent with request code
						// 5001 and the UNLINK_PACKAGE action, which handleIntent cancels when it
						// arrives.
						if (packageManager.getInstallerPackageName(packageInfo.packageName).equals(getPackageName()) &&
							packageInfo.lastUpdateTime == component.taskState.getLong("lastPackageUpdateTime")) {
							
							IntentSender intentSender = PendingIntent.getService(this, 5001,
								new Intent("com.norrelio.console.action.UNLINK_PACKAGE", buildComponentUri(component), this,
									SolutionManagerService.class), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
							packageInstaller.uninstall(packageInfo.packageName, intentSender);
						}
					} catch (Throwable ignored) {}
				}
			}
			
			// Replaces the task state with the preserved keys only, or with null when the
			// component has no solution.
			component.taskState = preserveRuntime;
		}
		
		if (component.result == 100 || component.result == 101) {
			component.state = SolutionComponent.ComponentState.ERROR;
			component.result = 300;
		}
		// The solution id is queued whether or not anything was cleaned up.
		pendingDataIds.add(dataId);
		
		return saveComponent(component);
	}
	
	/**
	 * Returns the first unused path named "<dataId>-<id>.<n>" in the external components
	 * directory, for example "7-42.0", then "7-42.1"; when all ten names from .0 to .9 exist it
	 * throws FileNotFoundException, which the download step turns into DOWNLOAD_FAILED.
	 */
	public final String createDownloadFile(SolutionComponent component) throws FileNotFoundException {
		File dir = getExternalFilesDir("components");
		for (int i = 0; i < 10; i++) {
			File f = new File(dir, String.format("%d-%d.%d", component.dataId, component.id, i));
			if (!f.exists())
				return f.getPath();
		}
		throw new FileNotFoundException();
	}
	
	/**
	 * Looks up a package with the signing data needed by verifyPackageSignature, after mapping a
	 * canonical package name to the name currently installed.
	 */
	public final PackageInfo getPackageInfo(String packageName) throws PackageManager.NameNotFoundException {
		String[] alias = packageManager.canonicalToCurrentPackageNames(new String[] { packageName });
		packageName = alias[0];
		
		int flags;
		if (Build.VERSION.SDK_INT >= 28)
			flags = PackageManager.GET_SIGNING_CERTIFICATES
				| PackageManager.GET_META_DATA;
		else
			//noinspection deprecation
			flags = PackageManager.GET_SIGNATURES
				| PackageManager.GET_META_DATA;
		
		return packageManager.getPackageInfo(packageName, flags);
	}
	
	/**
	 * Builds the PendingIntent that routes installer and uninstaller results back to this service
	 * as SYNC_SOLUTION_COMPONENT. The component URI is part of the intent's identity, so each
	 * component gets its own PendingIntent under the same request code 5000.
	 */
	public final PendingIntent createSyncPendingIntent(SolutionComponent component, boolean update) {
		// Mutability lets PackageInstaller add its status extras; FLAG_NO_CREATE makes the
		// lookup-only variant return null when none exists.
		int flags = update
			? PendingIntent.FLAG_MUTABLE
			: PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE;
		
		Intent intent = new Intent("com.norrelio.console.action.SYNC_SOLUTION_COMPONENT", buildComponentUri(component), this, SolutionManagerService.class);
		return PendingIntent.getService(this, 5000, intent, flags);
	}
	
	/**
	 * Returns all queued start intents in arrival order and empties the queue under the same lock
	 * enqueueIntent uses.
	 */
	public final Intent[] drainPendingIntents() {
		synchronized (pendingIntents) {
			Intent[] result = pendingIntents.toArray(new Intent[0]);
			pendingIntents.clear();
			
			return result;
		}
	}
	
	/**
	 * Fills the solution URI format with the solution's name, looked up by the component's dataId,
	 * and the component name, both URI-encoded.
	 */
	public final String buildSolutionUrl(SolutionComponent component) {
		final String format = solutionUriFormat;
		
		SolutionAccess_Impl impl = (SolutionAccess_Impl) access;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT name FROM SolutionData WHERE id = ?", 1);
		query.bindLong(1, component.dataId);
		RoomDatabase db = impl.database;
		db.assertNotSuspendingTransaction();
		Cursor cursor = db.query(query, null);
		String solutionName;
		try {
			solutionName = (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getString(0) : null;
		} finally {
			cursor.close();
			query.release();
		}
		
		// The format holds two %s slots, the solution name first and the component name second.
		return String.format(format,
			Uri.encode(solutionName),
			Uri.encode(component.name)
		);
	}
	
	/**
	 * Replaces the prefix's fragment with the component id, for example id 42 gives a URI ending
	 * in "#42"; handleIntent parses that fragment back into the id.
	 */
	public final Uri buildComponentUri(SolutionComponent component) {
		return Uri.parse(componentUriPrefix)
			.buildUpon()
			.fragment(String.valueOf(component.id))
			.build();
	}
	
	/**
	 * Dispatches one queued start intent by action. Package broadcasts re-sync every component
	 * whose sessionId equals the broadcast's data string, SYNC_SOLUTION_COMPONENT routes installer
	 * results to the component named by the URI fragment, and UNLINK_PACKAGE cancels its own
	 * PendingIntent.
	 */
	public final void handleIntent(Intent intent) {
		final String action = intent.getAction();
		
		switch (action) {
			case Intent.ACTION_PACKAGE_REPLACED:
			case Intent.ACTION_PACKAGE_REMOVED:
			case Intent.ACTION_PACKAGE_ADDED: {
				
				// Skips the removal half of a package update.
				if (!isPackageReplacedOrRemoved(intent))
					break;
				String dataString = intent.getDataString();
				
				// find components attached to this package
				
				SolutionAccess_Impl impl = (SolutionAccess_Impl) access;
				// The data string has the form "package:<name>", the same form the APK sync stores
				// as sessionId, so this finds components bound to that package.
				RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SolutionComponent WHERE sessionId = ?", 1);
				if (dataString == null)
					query.bindNull(1);
				else
					query.bindString(1, dataString);
				RoomDatabase db = impl.database;
				db.assertNotSuspendingTransaction();
				Cursor cursor = db.query(query, null);
				SolutionComponent[] components;
				try {
					int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
					int dataIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dataId");
					int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
					int paramsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "params");
					int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
					int resultIndex = CursorUtil.getColumnIndexOrThrow(cursor, "result");
					int sessionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
					int taskStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "taskState");
					components = new SolutionComponent[cursor.getCount()];
					int index = 0;
					while (cursor.moveToNext()) {
						long id = cursor.getLong(idIndex);
						Long dataId = cursor.isNull(dataIdIndex) ? null : Long.valueOf(cursor.getLong(dataIdIndex));
						String name = cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex);
						JSONObject params = GenericConverters.parseJson(cursor.isNull(paramsIndex) ? null : cursor.getString(paramsIndex));
						SolutionComponent component = new SolutionComponent(id, dataId, name, params);
						component.state = SolutionComponent.TypeConverters.toComponentState(cursor.isNull(stateIndex) ? null
							: cursor.getString(stateIndex));
						component.result = cursor.getInt(resultIndex);
						if (cursor.isNull(sessionIdIndex))
							component.sessionId = null;
						else
							component.sessionId = cursor.getString(sessionIdIndex);
						component.taskState = GenericConverters.parseJson(cursor.isNull(taskStateIndex) ? null : cursor.getString(taskStateIndex));
						components[index] = component;
						index++;
					}
				} finally {
					cursor.close();
					query.release();
				}
				
				// Each match is synced again, so an external update or removal is re-checked
				// against the component's declared version and signature.
				for (SolutionComponent component : components)
					syncComponent(component);
				break;
			}
			
			case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
				break;
			
			// Only URIs with the adapi scheme under the component prefix are accepted; a bad
			// fragment or a missing component ends in the catch or does nothing.
			case "com.norrelio.console.action.SYNC_SOLUTION_COMPONENT": {
				try {
					Uri dataUri = intent.getData();
					if (dataUri != null &&
						"adapi".equals(dataUri.getScheme()) &&
						dataUri.toString().startsWith(componentUriPrefix)) {
						// The result is applied only if the component is still in the uninstall or
						// install phase and holds the matching id key; late results for other
						// states are dropped.
						final long componentId = Long.parseLong(intent.getData().getFragment());
						SolutionComponent component = access.getComponent(componentId);
						if (component != null && component.taskState != null) {
							int ordinal = component.state.ordinal();
							if (ordinal == 12) {   // uninstalling
								if (component.taskState.has("apkUninstallId"))
									onApkUninstallSession(component, intent);
							} else if (ordinal == 14 && component.taskState.has("apkInstallId")) {   // installing
								updateApkInstallSession(component, intent);
							}
						}
					}
				} catch (Throwable th) {
					Log.e("SolutionManagerService", "", th);
				}
				break;
			}
			
			case "com.norrelio.console.action.UNLINK_PACKAGE": {
				// FLAG_NO_CREATE finds the PendingIntent that resetComponent created with request
				// code 5001 and this same intent, so cancelling it releases the uninstall
				// callback.
				PendingIntent pendingIntent = PendingIntent.getService(this, 5001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
				if (pendingIntent != null)
					try {
						pendingIntent.cancel();
					} catch (Throwable ignored) {}
				break;
			}
			
			default:
				Log.w("SolutionManagerService", "intent not supported: action = " + action);
				break;
		}
	}
	
	/**
	 * Runs the builtin solution action for every builtin solution and then records the current
	 * builtin revision, so onCreate sees them as installed on the next start.
	 */
	public final void seedBuiltinSolutions() {
		DefaultSettings defaults = settings;
		BuiltinSolutionInstaller installer = new BuiltinSolutionInstaller(this);
		// The installer is shared by every action and the ones before it in the stream.
		defaults.builtinSolutions.stream().forEach(new BuiltinSolutionAction(0, installer));
		getSharedPreferences("adapi_servlet", MODE_PRIVATE)
			.edit()
			.putInt("builtinSolutionsInstalledRevision", builtinRevision)
			.apply();
	}
	
	@Override
	public final IBinder onBind(final Intent intent) {
		return binder;
	}
	
	@Override
	public final void onCreate() {
		super.onCreate();
		
		// The default settings come from the application object, so the service must run inside
		// SignageServiceApp.
		settings = ((SignageServiceApp) getApplication()).defaultSettings;
		
		builtinRevision = getResources().getInteger(R.integer.builtin_solutions_revision);
		int x = getSharedPreferences("adapi_servlet", MODE_PRIVATE)
			.getInt("builtinSolutionsInstalledRevision", 0);
		// For example a stored revision of 3 with a resource revision of 4 leaves builtinInstalled
		// false.
		if (x >= builtinRevision)
			builtinInstalled.set(true);
		
		try {
			// A failure here only logs, leaving database and access null, and any later database
			// use fails.
			RoomDatabase.Builder builder = Room.databaseBuilder(this, SolutionDatabase.class, "Solution");
			
			SolutionManagerService$3 openCallback = new SolutionManagerService$3(this);
			builder.addCallback(openCallback);
			
			database = (SolutionDatabase) builder.build();
			
			access = database.getSolutionAccess();
		} catch (Exception ex) {
			Log.e("SolutionManagerService", "database open: " + ex);
		}
		
		packageManager = getPackageManager();
		PackageManagerCompat.fromContext(this);
		packageInstaller = packageManager.getPackageInstaller();
		
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		connectivityCompat = ConnectivityManagerCompat.create(this);
		prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		
		// The initial connectivity is read after the callback is registered, so a change during
		// startup is not missed.
		connectivityCompat.registerCallback(networkCallback);
		NetworkInfo activeNetwork = connectivityCompat.connectivityManager.getActiveNetworkInfo();
		networkConnected = activeNetwork != null && activeNetwork.isConnected();
		
		refreshStopped = false;
		updateStopped = false;
		callbacks = new HashSet<>();
		pendingIntents = new ArrayList<>();
		downloadReceiver = new EnqueueIntentReceiver(this);
		packageReceiver = new SecondEnqueueIntentReceiver(this);
		timeReceiver = new UpdateWindowReceiver(this);
		pendingDataIds = new HashSet<>();
		
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(downloadReceiver, filter);
		}
		
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			registerReceiver(packageReceiver, filter);
		}
		
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			registerReceiver(timeReceiver, filter);
		}
		
		// Both sync threads are only constructed here and run SyncLoopTask with codes 0 and 1.
		refreshThread = new Thread(new SyncLoopTask(this, 0), "SolutionManagerService:refresh");
		updateThread = new Thread(new SyncLoopTask(this, 1), "SolutionManagerService:update");
		
		// The component prefix ends in "#" so buildComponentUri only has to set the fragment; the
		// solution format has the two slots buildSolutionUrl fills.
		componentUriPrefix = BuildCompat.ADAPI.buildAdapiUri(this, "app/solutions/components#");
		solutionUriFormat = BuildCompat.ADAPI.buildAdapiUri(this, "app/solutions#%s?component=%s");
		calendarManager = null;
		calendarConnection = new CalendarConnection(this);
		
		try {
			// A failed bind only logs; the calendar steps then fail because calendarManager stays
			// null.
			bindService(new Intent(this, CalendarManagerService.class), calendarConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} catch (Exception ex) {
			Log.e("SolutionManagerService", "unable to bind CalendarManagerService", ex);
		}
		
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
		// Computes the initial window and opens updateCondition.
		updateSyncWindow();
	}
	
	/**
	 * Unregisters every listener, receiver and callback first, then stops both threads, then
	 * closes the database, so no thread is still using the database when it closes.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		
		try {
			unbindService(calendarConnection);
		} catch (Exception e) {}
		
		unregisterReceiver(packageReceiver);
		unregisterReceiver(downloadReceiver);
		unregisterReceiver(timeReceiver);
		connectivityCompat.unregisterCallback(networkCallback);
		
		// Each thread gets up to 30 seconds to finish after its stop flag is set and its condition
		// opened; exceptions, including interruption, are ignored.
		try {
			refreshStopped = true;
			refreshCondition.open();
			refreshThread.join(30 * 1000);
		} catch (Exception ex2) {}
		
		try {
			updateStopped = true;
			updateCondition.open();
			updateThread.join(30 * 1000);
		} catch (Exception ex2) {}
		
		try {
			database.close();
		} catch (Exception ex) {
			Log.e("SolutionManagerService", "database close: " + ex);
		}
		
		packageReceiver = null;
		downloadReceiver = null;
		refreshThread = null;
		access = null;
		this.database = null;
	}
	
	/**
	 * Intents are only queued here and handled later from the queue; a null intent from a system
	 * restart is ignored, and START_NOT_STICKY avoids restarts with a null intent.
	 */
	@Override
	public final int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		if (intent != null) {
			enqueueIntent(intent);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Creates or updates the calendar event for the component, named by its component URI, with
	 * the archive URI as iCal source, the params event and a syncData reference back to the
	 * solution. An "error" key in the reply throws; the calendar name is stored only after
	 * success, so deleteCalendarEvent only targets events that were created.
	 */
	public final void createCalendarEvent(SolutionComponent component) throws Exception {
		final String calendarName = buildComponentUri(component).toString();
		final String icalUrl = component.taskState.optString("archiveContentUri");
		final JSONObject event = component.params.optJSONObject("event");
		final JSONObject syncData = new JSONObject()
			.put("ref", buildSolutionUrl(component));
		
		JSONObject ev = new JSONObject()
			.put("name", calendarName)
			.put("ical", icalUrl)
			.putOpt("event", event)
			.put("syncData", syncData);
		
		ev = new JSONObject(calendarManager.updateEvent(ev.toString(), true));
		if (ev.has("error"))
			throw new Exception(ev.toString());
		
		component.taskState.put("calendarName", calendarName);
	}
	
	/**
	 * Sends the changed solution names as one JSON array string, for example ["menu"], to every
	 * registered callback. The set is copied under its lock and the calls run outside it.
	 */
	public final void notifySolutionChanged(Collection solutionNames) {
		final IGeneralCallback[] cur;
		synchronized (callbacks) {
			cur = callbacks.toArray(new IGeneralCallback[0]);
		}
		
		final String names = new JSONArray(solutionNames).toString();
		
		Log.d("SolutionManagerService", "notify solution change: " + names);
		
		for (IGeneralCallback observer : cur)
			try {
				observer.onCallback(names);
			} catch (Exception ex) {
				// A failed call removes the callback only when its binder is dead; a live callback
				// that threw stays registered.
				IBinder binder = observer.asBinder();
				if (!binder.isBinderAlive()) {
					synchronized (callbacks) {
						callbacks.remove(observer);
					}
				}
			}
	}
	
	/**
	 * Opening refreshCondition inside the lock wakes whatever waits on it after the intent is
	 * already visible to drainPendingIntents.
	 */
	public final void enqueueIntent(Intent intent) {
		synchronized (pendingIntents) {
			pendingIntents.add(intent);
			refreshCondition.open();
		}
	}
	
	/**
	 * Converts the configured update window from minutes of the day into LocalTime bounds, then
	 * opens updateCondition so waiters re-read them. A missing or unparsable preference, or a
	 * start equal to the end, clears the window.
	 */
	public final void updateSyncWindow() {
		InstallWindow w = InstallWindow.parse(prefs.getString("solutionUpdateWindow", null));
		synchronized (lock) {
			if (w != null && w.startMinute != w.endMinute) {
				// For example 600 to 1080 gives 10:00 to 18:00; start 1320 with end 1440 gives
				// 22:00 to midnight with windowOvernight true.
				if (w.endMinute < 1440) {
					windowStart = LocalTime.of(w.startMinute / 60 % 24, w.startMinute % 60);
					windowEnd = LocalTime.of(w.endMinute / 60 % 24, w.endMinute % 60);
					windowOvernight = false;
				} else {
					// Any end at or past 1440 is stored as midnight.
					windowStart = LocalTime.of(w.startMinute / 60 % 24, w.startMinute % 60);
					windowEnd = LocalTime.of(0, 0);
					windowOvernight = true;
				}
			} else {
				windowStart = null;
				windowEnd = null;
				windowOvernight = false;
			}
		}
		updateCondition.open();
	}
	
	/**
	 * Installs the base APK and any split APKs in one full-install session: the total size is
	 * declared first, each file is streamed under its own name and synced, then the session is
	 * committed with the component's sync PendingIntent as result receiver. The session id is
	 * stored as apkInstallId with result 100, so the status intent can be matched in
	 * updateApkInstallSession.
	 */
	public final void installApks(SolutionComponent component, ArrayList<String> apkFilePaths) throws IOException, JSONException {
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		long apkSize = 0;
		for (String apkFilePath : apkFilePaths) {
			File file = new File(apkFilePath);
			apkSize += file.length();
		}
		params.setSize(apkSize);
		
		int sessionId = packageInstaller.createSession(params);
		PackageInstaller.Session session = packageInstaller.openSession(sessionId);
		try {
		
		byte[] buf = new byte[64 * 1024];
		
		for (String apkFilePath : apkFilePaths) {
			File apkFile = new File(apkFilePath);
			
			try (InputStream in = new FileInputStream(apkFile);
			     OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length())) {
				
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				
				session.fsync(out);
			}
		}
		
		session.commit(createSyncPendingIntent(component, true).getIntentSender());
		} catch (IOException | RuntimeException e) {
			// An I/O or runtime failure abandons the session before rethrowing, and the session is
			// closed in every case; nothing is saved to the component then.
			session.abandon();
			throw e;
		} finally {
			session.close();
		}
		
		component.taskState.put("apkInstallId", sessionId);
		component.state = component.state;
		component.result = 100;
		saveComponent(component);
	}
	
	/**
	 * Queues a DownloadManager request from link into path and stores the returned download id
	 * with result 100; updateDownloadSession reads this id on later passes.
	 */
	public final void enqueueDownload(SolutionComponent component,
	                                  String link,
	                                  String path,
	                                  String mimeType,
	                                  String etag) throws JSONException {
		
		Uri srcUri = Uri.parse(link);
		Uri dstUri = Uri.fromFile(new File(path));
		
		DownloadManager.Request request = new DownloadManager.Request(srcUri)
			.setDestinationUri(dstUri);
		if (mimeType != null && !mimeType.isEmpty())
			request.setMimeType(mimeType);
		// A non-empty ETag is sent quoted in If-Match, for example abc becomes "abc".
		if (etag != null && !etag.isEmpty())
			request.addRequestHeader("If-Match", "\"" + etag + "\"");
		
		long downloadId = downloadManager.enqueue(request);
		
		component.taskState.put("downloadId", downloadId);
		component.state = component.state;
		component.result = 100;
		saveComponent(component);
	}
	
	/**
	 * Moves an APK component through its phases: compare with the installed package, download,
	 * verify the archive, optional uninstall, install, then recheck in settled states. Params
	 * supply the package name and optional version code, version name, signing fingerprint,
	 * checksum, link, split list and allowUninstall; fingerprint and checksum algorithms default
	 * to MD5.
	 */
	public final void syncApkComponent(SolutionComponent component) throws JSONException {
		final JSONObject d = component.params;
		final Long dataId = component.dataId;
		
		final String packageName = d.getString("packageName");
		// versionCode is read as a string and parsed, so a non-numeric value throws before the
		// state machine starts and syncComponent resets the component.
		final Long packageVersionCode = (d.has("versionCode")) ? Long.parseLong(d.getString("versionCode")) : null;
		final String packageVersionName = d.optString("versionName", null);
		final String fingerprint = d.optString("fingerprint", null);
		final String fingerprintAlgorithm = d.optString("fingerprintAlgorithm", "MD5");
		final String checksum = d.optString("checksum", null);
		final String checksumAlgorithm = d.optString("checksumAlgorithm", "MD5");
		final String link = d.optString("link", null);
		final String mimeType = d.optString("mimeType", null);
		final String etag = d.optString("etag", null);
		final boolean allowUninstall = d.optBoolean("allowUninstall", false);
		final JSONArray splits = d.optJSONArray("splits");
		
		// normalize runtime data
		if (component.taskState == null)
			component.taskState = new JSONObject();
		
		SolutionComponent.ComponentState prevState;
		// One call may run several phases: the loop repeats while a phase changed the state and
		// left result 100. It stops when a phase waits on the system without changing state, sets
		// 101, or settles with 200 or 300; continue jumps straight to this check.
		do {
			prevState = component.state;
			
			switch (prevState.ordinal()) {
				case 0: {   // compare with the installed package
					try {
						try {
							// A package not installed raises NameNotFoundException, which skips
							// the comparisons and falls through to downloading.
							PackageInfo pi = getPackageInfo(packageName);
							long vc = getVersionCodeLong(pi);
							component.taskState.put("existingPackageName", pi.packageName);
							component.taskState.put("existingVersionCode", vc);
							
							boolean installNeeded;
							boolean uninstallNeeded;
							// A signer mismatch needs uninstalling before install, which is
							// allowed only with allowUninstall; otherwise the component fails with
							// VERIFY_FAILED_CONFLICT.
							if (fingerprint != null && !verifyPackageSignature(pi, fingerprint, fingerprintAlgorithm)) {
								if (!allowUninstall) {
									component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CONFLICT;
									component.result = 300;
									resetComponent(component);
									continue;
								}
								installNeeded = true;
								uninstallNeeded = true;
							} else {
								installNeeded = false;
								uninstallNeeded = false;
							}
							
							// For example installed 5 and declared 7 means install; installed 9
							// and declared 7 is a downgrade that needs an uninstall or fails with
							// VERIFY_FAILED_DOWNGRADE.
							if (packageVersionCode != null && packageVersionCode.longValue() != vc) {
								if (vc < packageVersionCode) {
									installNeeded = true;
								} else {
									// downgrade requires uninstalling first
									if (!allowUninstall) {
										component.state = SolutionComponent.ComponentState.VERIFY_FAILED_DOWNGRADE;
										component.result = 300;
										resetComponent(component);
										continue;
									}
									installNeeded = true;
									uninstallNeeded = true;
								}
							}
							
							// A differing version name alone triggers a reinstall, never an
							// uninstall.
							if (packageVersionName != null && !pi.versionName.equals(packageVersionName))
								installNeeded = true;
							
							if (uninstallNeeded) {
								component.taskState.put("progress", 0);
								component.state = SolutionComponent.ComponentState.UNINSTALLING;
								component.result = 100;
								saveComponent(component);
								continue;
							}
							
							// An already matching package is bound to the component through
							// sessionId "package:<name>", so package broadcasts for it re-sync
							// this component.
							if (!installNeeded) {
								component.sessionId = "package:" + pi.packageName;
								component.state = SolutionComponent.ComponentState.INSTALLED;
								component.result = 200;
								resetComponent(component);
								continue;
							}
						} catch (PackageManager.NameNotFoundException ignored) {}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.DOWNLOADING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.ERROR;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 2:
				case 3:
				case 4: {   // download
					try {
						// The first pass creates a file and queues the download, later passes poll
						// it; until downloadFinished is set the phase ends without advancing.
						if (!component.taskState.optBoolean("downloadFinished")) {
							if (!component.taskState.has("downloadId")) {
								String downloadPath = createDownloadFile(component);
								component.taskState.put("downloadFilePath", downloadPath);
								enqueueDownload(component, link, downloadPath, mimeType, etag);
							} else {
								updateDownloadSession(component);
							}
							
							if (!component.taskState.optBoolean("downloadFinished"))
								continue;
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.VERIFYING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.DOWNLOAD_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 6: {   // verify
					try {
						if (!component.taskState.optBoolean("verifyFinished")) {
							final String downloadFilePath = component.taskState.getString("downloadFilePath");
							
							// The checksum covers the downloaded file; the archive's package name,
							// version and signer are checked next against params.
							if (checksum != null && !verifyFileChecksum(downloadFilePath, checksum, checksumAlgorithm)) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM;
								component.result = 300;
								resetComponent(component);
								continue;
							}
							
							// Half progress is saved before the archive parse, which can take a
							// while.
							component.taskState.put("progress", 0.5);
							saveComponent(component);
							
							int flags;
							if (Build.VERSION.SDK_INT >= 28)
								flags = PackageManager.GET_SIGNING_CERTIFICATES
									| PackageManager.GET_META_DATA;
							else
								//noinspection deprecation
								flags = PackageManager.GET_SIGNATURES
									| PackageManager.GET_META_DATA;
							PackageInfo pi = packageManager.getPackageArchiveInfo(downloadFilePath, flags);
							
							if (pi == null || !packageName.equals(pi.packageName) ||
								packageVersionCode != null && packageVersionCode.longValue() != getVersionCodeLong(pi) ||
								packageVersionName != null && !packageVersionName.equals(pi.versionName) ||
								fingerprint != null && !verifyPackageSignature(pi, fingerprint, fingerprintAlgorithm)) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED_INVALID;
								component.result = 300;
								resetComponent(component);
								continue;
							}
							
							component.taskState.put("verifyFinished", true);
							
							// A downloaded build older than the version found installed in the
							// compare phase still needs an uninstall, unless one has already
							// finished.
							if (component.taskState.has("existingVersionCode") &&
								!component.taskState.optBoolean("uninstallFinished")) {
								long installedVersionCode = component.taskState.getLong("existingVersionCode");
								if (getVersionCodeLong(pi) < installedVersionCode) {
									if (!allowUninstall) {
										component.state = SolutionComponent.ComponentState.VERIFY_FAILED_DOWNGRADE;
										component.result = 300;
										resetComponent(component);
										continue;
									}
									component.taskState.put("progress", 0);
									component.state = SolutionComponent.ComponentState.UNINSTALLING;
									component.result = 100;
									saveComponent(component);
									continue;
								}
							}
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.INSTALLING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.VERIFY_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 12: {   // uninstall
					try {
						// The uninstall is started once, marked by apkUninstallId -1 and result
						// 101, which stops the loop; onApkUninstallSession later sets
						// uninstallFinished, and the next pass moves to downloading.
						if (!component.taskState.optBoolean("uninstallFinished")) {
							if (!component.taskState.has("apkUninstallId")) {
								final String existingPackageName = component.taskState.getString("existingPackageName");
								IntentSender intentSender = createSyncPendingIntent(component, true).getIntentSender();
								packageInstaller.uninstall(existingPackageName, intentSender);
								
								component.taskState.put("apkUninstallId", -1);
								component.state = component.state;
								component.result = 101;
								saveComponent(component);
							} else if (component.taskState != null && component.state.ordinal() == 12) {
								component.taskState.getInt("apkUninstallId");
							} else {
								Log.e("SolutionManagerService", "unexpected updateApkUninstallSession() call");
							}
							
							if (!component.taskState.optBoolean("uninstallFinished"))
								continue;
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.DOWNLOADING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.UNINSTALL_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 14: {   // install
					try {
						// On the first pass the install starts once all splits are ready; later
						// passes only refresh progress until updateApkInstallSession sets
						// installFinished.
						if (!component.taskState.optBoolean("installFinished")) {
							if (!component.taskState.has("apkInstallId")) {
								// start installing together with all split APKs
								
								String downloadPath = component.taskState.getString("downloadFilePath");
								ArrayList<String> apkFiles = new ArrayList<>();
								apkFiles.add(downloadPath);
								
								String componentName = component.name;
								boolean apkGoAfter = true;
								
								// Each split listed in params must be a SPLIT_APK component of the
								// same solution. One still syncing delays the install with the
								// state unchanged, one that failed or is missing fails this
								// component, and a ready one adds its archive file.
								if (splits != null) {
									for (int i = 0; i < splits.length() && apkGoAfter; i++) {
										String splitComponentName = splits.getString(i);
										SolutionComponent splitComponent = access.findComponent(dataId, splitComponentName);
										if (splitComponent != null && splitComponent.params.optString("type").equals("SPLIT_APK")) {
											int splitResult = splitComponent.result;
											if (splitResult == 100 || splitResult == 101) {
												// split is still syncing
												apkGoAfter = false;
											} else if (splitResult != 200) {
												Log.d("SolutionManagerService", "APK: dataId = " + dataId + ", componentName = " + componentName + ", failed splitComponent = " + splitComponent);
												component.state = SolutionComponent.ComponentState.INSTALL_FAILED;
												component.result = 300;
												resetComponent(component);
												apkGoAfter = false;
											} else {
												apkFiles.add(splitComponent.taskState.getString("archiveFilePath"));
											}
										} else {
											Log.d("SolutionManagerService", "APK: dataId = " + dataId + ", componentName = " + componentName + ", missing splitComponent = " + splitComponent);
											component.state = SolutionComponent.ComponentState.INSTALL_FAILED;
											component.result = 300;
											resetComponent(component);
											apkGoAfter = false;
										}
									}
								}
								
								if (apkGoAfter)
									installApks(component, apkFiles);
							} else {
								refreshApkInstallSession(component);
							}
							
							if (!component.taskState.optBoolean("installFinished"))
								continue;
						}
						
						// lastPackageUpdateTime is what resetComponent later compares before
						// uninstalling, and sessionId uses the package name reported by the
						// installer when present.
						PackageInfo pi = getPackageInfo(packageName);
						component.taskState.put("lastPackageUpdateTime", pi.lastUpdateTime);
						component.sessionId = "package:" + component.taskState.optString("installedPackageName", packageName);
						
						component.taskState.remove("progress");
						component.state = SolutionComponent.ComponentState.INSTALLED;
						component.result = 200;
						resetComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.INSTALL_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				default: {   // settled states: recheck the installed package
					try {
						try {
							// Settled components are rechecked against the installed package; a
							// component is reset only when its state or result actually changes,
							// so unchanged rechecks write nothing.
							PackageInfo pi = getPackageInfo(packageName);
							if ((packageVersionCode == null || packageVersionCode.longValue() == getVersionCodeLong(pi)) &&
								(packageVersionName == null || packageVersionName.equals(pi.versionName)) &&
								(fingerprint == null || verifyPackageSignature(pi, fingerprint, fingerprintAlgorithm))) {
								if (prevState != SolutionComponent.ComponentState.INSTALLED || component.result != 200) {
									component.state = SolutionComponent.ComponentState.INSTALLED;
									component.result = 200;
									resetComponent(component);
								}
							} else if (prevState != SolutionComponent.ComponentState.VERIFY_FAILED_INVALID || component.result != 300) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED_INVALID;
								component.result = 300;
								resetComponent(component);
							}
						} catch (PackageManager.NameNotFoundException ex) {
							// A missing package marks the component VERIFY_FAILED unless it
							// already has result 300.
							if (component.result != 300) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED;
								component.result = 300;
								resetComponent(component);
							}
						}
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.ERROR;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
			}
		} while (prevState != component.state && component.result == 100);
	}
	
	/**
	 * Moves a calendar component from an iCal file download to a calendar event: download,
	 * checksum verify, then the install step turns the download into an archive and creates the
	 * event. The first and settled phases check both the archive file and the event, rebuilding
	 * the event when only it is stale and re-downloading when the file is missing or fails the
	 * checksum.
	 */
	public final void syncCalendarComponent(SolutionComponent component) {
		final JSONObject d = component.params;
		final String checksum = d.optString("checksum", null);
		final String checksumAlgorithm = d.optString("checksumAlgorithm", "MD5");
		final String link = d.optString("link", null);
		final String mimeType = d.optString("mimeType", null);
		final String etag = d.optString("etag", null);
		
		// normalize runtime data
		if (component.taskState == null)
			component.taskState = new JSONObject();
		
		SolutionComponent.ComponentState prevState;
		do {
			prevState = component.state;
			
			switch (prevState.ordinal()) {
				case 0: {   // check archive file and calendar event
					try {
						// An absent archive path gives an empty name, which is not a file, so such
						// a component always downloads.
						File file = new File(component.taskState.optString("archiveFilePath"));
						if (file.isFile() &&
							(checksum == null || verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm))) {
							
							// With a good file but a stale event, only the event is rebuilt by
							// going straight to installing.
							if (!isCalendarEventUpToDate(component)) {
								// recreate calendar object
								component.taskState.put("progress", 0);
								component.state = SolutionComponent.ComponentState.INSTALLING;
								component.result = 100;
								saveComponent(component);
							} else {
								component.state = SolutionComponent.ComponentState.INSTALLED;
								component.result = 200;
								resetComponent(component);
							}
						} else {
							// Old archive and event are removed before the download so no stale
							// reference stays in the task state.
							deleteArchiveFiles(component);
							deleteCalendarEvent(component);
							component.taskState.put("progress", 0);
							component.state = SolutionComponent.ComponentState.DOWNLOADING;
							component.result = 100;
							saveComponent(component);
						}
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.ERROR;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 2:
				case 3:
				case 4: {   // download
					try {
						if (!component.taskState.optBoolean("downloadFinished")) {
							if (!component.taskState.has("downloadId")) {
								String downloadPath = createDownloadFile(component);
								component.taskState.put("downloadFilePath", downloadPath);
								enqueueDownload(component, link, downloadPath, mimeType, etag);
							} else {
								updateDownloadSession(component);
							}
							
							if (!component.taskState.optBoolean("downloadFinished"))
								continue;
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.VERIFYING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.DOWNLOAD_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 6: {   // verify
					try {
						if (!component.taskState.optBoolean("verifyFinished")) {
							final String downloadFilePath = component.taskState.getString("downloadFilePath");
							
							if (checksum != null && !verifyFileChecksum(downloadFilePath, checksum, checksumAlgorithm)) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM;
								component.result = 300;
								resetComponent(component);
								continue;
							}
							
							component.taskState.put("verifyFinished", true);
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.INSTALLING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.VERIFY_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 14: {   // install
					try {
						if (!component.taskState.optBoolean("installFinished")) {
							// The archive is replaced only when a fresh download exists; a rebuild
							// from the first phase keeps the current archive and only recreates
							// the event.
							if (component.taskState.optBoolean("downloadFinished", false)) {
								deleteArchiveFiles(component);
								moveDownloadToArchive(component);
							}
							deleteCalendarEvent(component);
							createCalendarEvent(component);
							component.taskState.put("installFinished", true);
						}
						
						component.taskState.remove("progress");
						component.state = SolutionComponent.ComponentState.INSTALLED;
						component.result = 200;
						resetComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.INSTALL_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				default: {   // settled states: recheck archive file and calendar event
					try {
						File file = new File(component.taskState.optString("archiveFilePath"));
						// A missing file or stale event fails the component unless it already has
						// result 300; a failing checksum becomes VERIFY_FAILED_CHECKSUM.
						if (file.isFile() && isCalendarEventUpToDate(component)) {
							if (checksum != null && !verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm)) {
								if (prevState != SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM || component.result != 300) {
									component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM;
									component.result = 300;
									resetComponent(component);
								}
							} else if (prevState != SolutionComponent.ComponentState.INSTALLED || component.result != 200) {
								component.state = SolutionComponent.ComponentState.INSTALLED;
								component.result = 200;
								resetComponent(component);
							}
						} else if (component.result != 300) {
							component.state = SolutionComponent.ComponentState.VERIFY_FAILED;
							component.result = 300;
							resetComponent(component);
						}
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.ERROR;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
			}
		} while (prevState != component.state && component.result == 100);
	}
	
	/**
	 * Dispatches by the params type; split APKs are handled as plain files so their archive path
	 * can be used by the APK install. Any exception, including an unknown type, is logged and the
	 * component is reset with its current state.
	 */
	public final void syncComponent(SolutionComponent component) {
		try {
			final String type = component.params.optString("type");
			switch (type) {
				case "APK":
					syncApkComponent(component);
					break;
				
				case "MEDIA":
				case "SPLIT_APK":
					syncMediaComponent(component);
					break;
				
				case "CALENDAR":
					syncCalendarComponent(component);
					break;
				
				default:
					// Thrown to reach the same catch-and-reset path as failures inside the sync
					// methods.
					throw new IllegalArgumentException("component type '" + type + "' not supported");
			}
		} catch (Throwable th) {
			Log.e("SolutionManagerService", "syncComponent exception: dataId = " + component.dataId + ", componentName = " + component.name, th);
			resetComponent(component);
		}
	}
	
	/**
	 * Moves a media or split APK file through download, checksum verify and install, where install
	 * only turns the download into the archive. The first and settled phases recheck that the
	 * archive file exists and matches the checksum.
	 */
	public final void syncMediaComponent(SolutionComponent component) {
		final JSONObject d = component.params;
		final String checksum = d.optString("checksum", null);
		final String checksumAlgorithm = d.optString("checksumAlgorithm", "MD5");
		final String link = d.optString("link", null);
		final String mimeType = d.optString("mimeType", null);
		final String etag = d.optString("etag", null);
		
		// normalize runtime data
		if (component.taskState == null)
			component.taskState = new JSONObject();
		
		SolutionComponent.ComponentState prevState;
		do {
			prevState = component.state;
			
			switch (prevState.ordinal()) {
				case 0: {
					try {
						// check the archive file still exists and matches checksum
						File file = new File(component.taskState.optString("archiveFilePath"));
						if (file.isFile() &&
							(checksum == null || verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm))) {
							
							component.state = SolutionComponent.ComponentState.INSTALLED;
							component.result = 200;
							resetComponent(component);
						} else {
							deleteArchiveFiles(component);
							deleteCalendarEvent(component);
							component.taskState.put("progress", 0);
							component.state = SolutionComponent.ComponentState.DOWNLOADING;
							component.result = 100;
							saveComponent(component);
						}
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.ERROR;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 2:
				case 3:
				case 4: {   // download
					try {
						if (!component.taskState.optBoolean("downloadFinished")) {
							if (!component.taskState.has("downloadId")) {
								String downloadPath = createDownloadFile(component);
								component.taskState.put("downloadFilePath", downloadPath);
								enqueueDownload(component, link, downloadPath, mimeType, etag);
							} else {
								updateDownloadSession(component);
							}
							
							if (!component.taskState.optBoolean("downloadFinished"))
								continue;
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.VERIFYING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.DOWNLOAD_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 6: {   // verify
					try {
						if (!component.taskState.optBoolean("verifyFinished")) {
							final String downloadFilePath = component.taskState.getString("downloadFilePath");
							
							if (checksum != null && !verifyFileChecksum(downloadFilePath, checksum, checksumAlgorithm)) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM;
								component.result = 300;
								resetComponent(component);
								continue;
							}
							
							component.taskState.put("verifyFinished", true);
						}
						
						component.taskState.put("progress", 0);
						component.state = SolutionComponent.ComponentState.INSTALLING;
						component.result = 100;
						saveComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.VERIFY_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				case 14: {   // install
					try {
						// The previous archive is deleted before the new download takes its keys,
						// so only one archive is referenced at a time.
						if (!component.taskState.optBoolean("installFinished")) {
							deleteArchiveFiles(component);
							moveDownloadToArchive(component);
							component.taskState.put("installFinished", true);
						}
						
						component.taskState.remove("progress");
						component.state = SolutionComponent.ComponentState.INSTALLED;
						component.result = 200;
						resetComponent(component);
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.INSTALL_FAILED;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
				
				default: {   // settled states: recheck archive file
					try {
						// A missing file becomes VERIFY_FAILED unless already failed; a checksum
						// mismatch becomes VERIFY_FAILED_CHECKSUM, and a good file becomes
						// INSTALLED only when that changes the state or result.
						File file = new File(component.taskState.optString("archiveFilePath"));
						if (!file.isFile()) {
							if (component.result != 300) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED;
								component.result = 300;
								resetComponent(component);
							}
						} else if (checksum != null && !verifyFileChecksum(file.getPath(), checksum, checksumAlgorithm)) {
							if (prevState != SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM || component.result != 300) {
								component.state = SolutionComponent.ComponentState.VERIFY_FAILED_CHECKSUM;
								component.result = 300;
								resetComponent(component);
							}
						} else if (prevState != SolutionComponent.ComponentState.INSTALLED || component.result != 200) {
							component.state = SolutionComponent.ComponentState.INSTALLED;
							component.result = 200;
							resetComponent(component);
						}
					} catch (Throwable th) {
						component.state = SolutionComponent.ComponentState.ERROR;
						component.result = 300;
						resetComponent(component);
					}
					break;
				}
			}
		} while (prevState != component.state && component.result == 100);
	}
	
	/**
	 * Copies the PackageInstaller session progress into the task state while the component is
	 * installing; a session the installer no longer knows leaves the component unchanged.
	 */
	public final void refreshApkInstallSession(SolutionComponent component) throws JSONException {
		// ordinal 14: installing
		if (component != null && component.taskState != null &&
			component.state.ordinal() == 14) {
			
			// A missing apkInstallId falls back to -1, which matches no session.
			final int id = component.taskState.optInt("apkInstallId", -1);
			
			PackageInstaller.SessionInfo info = packageInstaller.getSessionInfo(id);
			if (info != null) {
				component.taskState.put("progress", info.getProgress());
				saveComponent(component);
			}
			
			return;
		}
		Log.e("SolutionManagerService", "unexpected updateApkInstallSession() call");
	}
}
