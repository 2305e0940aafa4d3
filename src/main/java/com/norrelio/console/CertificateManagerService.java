/*
 * Runs an Android bound service that enrolls, renews, downloads and syncs certificates kept in a
 * Room database, and exposes them through an ICertificateManager binder whose methods each hand a
 * fixed operation code and the request text to CertificateOperation via CallableRunner. A single
 * worker thread keeps asking the database for outdated certificate rows and passes the first one
 * to processTask, which dispatches on the row's state ordinal to SCEP enrollment, certificate
 * download, usage sync, cancel or delete. Each step records its outcome through updateTask or
 * finishTask, which write the state, error info and a next refresh time back to the row for later
 * passes. Sync installs stored key pairs and CA certificates into the user, Wi-Fi and system
 * stores and into Wi-Fi and Ethernet enterprise configurations. Seven of the nine two-argument
 * binder methods wake the worker through notifyWorker when they return, so it does not wait out
 * its one-minute sleep.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.google.common.collect.HashMultimap;
import com.google.common.io.ByteStreams;
import com.norrelio.adapi.ICertificateManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.WifiConfigurationCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;
import com.norrelio.compat.net.WifiManagerCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.console.CertificateAuthority.AuthorityState;
import com.norrelio.console.CertificateData.CertificateState;
import com.norrelio.util.CallableRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNamesBuilder;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.inspect.AbstractCertStoreInspector;
import org.jscep.client.inspect.DefaultCertStoreInspectorFactory;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.client.verification.MessageDigestCertificateVerifier;
import org.jscep.client.verification.OptimisticCertificateVerifier;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capabilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateManagerService extends Service
{
	private static final String TAG = "CertificateManagerService";
	/**
	 * Formats the error timestamps written by updateTask; the Z in the pattern is a literal
	 * character, so the static block must force the zone to UTC for that suffix to hold.
	 */
	public static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	static
	{
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Binder returned from onBind. Each single-argument method passes its request text, with
	 * extended set to false, to the two-argument method it calls; for example getKeyStore goes to
	 * exportCertificate and listCertificates to importPrivateKey.
	 */
	public final ICertificateManager.Stub binder = new ICertificateManager.Stub()
	{
		@Override
		public final String getKeyStore(String requestText)
		{
			return exportCertificate(requestText, false);
		}

		@Override
		public final String getCertificate(String requestText)
		{
			return removeCertificate(requestText, false);
		}

		@Override
		public final String getCertificateChain(String requestText)
		{
			return deleteCertificate(requestText, false);
		}

		@Override
		public final String getCertificateInfo(String requestText)
		{
			return generateKeyPair(requestText, false);
		}

		@Override
		public final String getCertificateAlias(String requestText)
		{
			return signData(requestText, false);
		}

		@Override
		public final String getPublicKey(String requestText)
		{
			return verifyCertificate(requestText, false);
		}

		@Override
		public final String insertCertificate(String requestText)
		{
			return installCertificate(requestText, false);
		}

		@Override
		public final String getSignature(String requestText)
		{
			return clearCertificates(requestText, false);
		}

		@Override
		public final String listCertificates(String requestText)
		{
			return importPrivateKey(requestText, false);
		}

		// Each two-argument method builds a CertificateOperation over the shared certificateAccess
		// with its own fixed code (3 here) and runs it through CallableRunner with the flag and
		// parameter. Any exception is logged and comes back to the client as null instead of being
		// thrown across the binder.
		@Override
		public final String exportCertificate(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 3);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
		}

		// Same pattern with code 7. Unlike exportCertificate (code 3) and removeCertificate (code
		// 4), this method and the other six wake the worker in finally, whether the call succeeded
		// or failed.
		@Override
		public final String generateKeyPair(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 7);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}

		// Code 4; like exportCertificate it does not wake the worker afterwards.
		@Override
		public final String removeCertificate(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 4);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
		}

		@Override
		public final String deleteCertificate(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 2);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}

		@Override
		public final String installCertificate(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 1);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}

		@Override
		public final String importPrivateKey(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 5);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}

		@Override
		public final String signData(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 0);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}

		@Override
		public final String verifyCertificate(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 8);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}

		@Override
		public final String clearCertificates(String param, boolean extended)
		{
			try
			{
				var operation = new CertificateOperation(certificateAccess, 6);
				var response = CallableRunner.of(operation);
				return response.call(extended, param);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
				return null;
			}
			finally
			{
				notifyWorker(CertificateManagerService.this);
			}
		}
	};

	/**
	 * Picks the issuing CA out of the cert store a SCEP server returns; enrollScep uses it in both
	 * its new-request path and its poll path.
	 */
	public final DefaultCertStoreInspectorFactory inspectorFactory = new DefaultCertStoreInspectorFactory();

	/**
	 * Taken from the application in onCreate. enrollScep and pollCertificate check it before any
	 * network work and throw if their policy is disabled.
	 */
	public ServicePolicy servicePolicy;
	/**
	 * The single background thread created in onCreate. The thread object is also the monitor
	 * guarding workerNotified and carrying the wait/notify handshake with notifyWorker.
	 */
	public Thread worker;
	/**
	 * Set by notifyWorker and cleared by the worker, both while holding the worker monitor. It
	 * records a wake-up that came while the worker was busy, so the next wait is skipped instead
	 * of the notification being lost.
	 */
	private boolean workerNotified;
	public DeviceAdmin deviceAdmin;
	public ConnectivityManagerCompat connectivityManager;
	public WifiManagerCompat wifiManager;
	public EthernetManagerCompat ethernetManager;
	/**
	 * Used as the CN when a request subject has none, or when no subject is configured at all.
	 */
	public String deviceName;
	/**
	 * Prefix for the URI subject alternative name in SCEP requests; the URI-encoded certificate
	 * name is appended to it.
	 */
	public String baseUri;
	/**
	 * Put into SCEP requests as the DNS subject alternative name.
	 */
	public String dnsName;
	public CertificateDatabase database;
	public CertificateAccess certificateAccess;

	@Override
	public final IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();

		// init
		servicePolicy = ((SignageServiceApp) getApplication()).servicePolicy;
		deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
		try
		{
			// A failure here is only logged and leaves database and certificateAccess null. The
			// worker still starts, and on each pass its lookup throws, is logged, and the loop
			// goes on to wait.
			database = Room.databaseBuilder(this, CertificateDatabase.class, "Certificate").build();
			certificateAccess = database.certificateAccess();
		}
		catch (Exception e)
		{
			Log.e(TAG, "database open: " + e);
		}
		// The worker handles one row per pass. When the lookup returns any rows it processes only
		// the first and looks again straight away without waiting. It sleeps only when nothing is
		// due or the lookup throws.
		worker = new Thread(() ->
		{
			while (!Thread.interrupted())
			{
				// lookup expired
				try
				{
					var expired = certificateAccess.getOutdatedCertificates();
					if (expired.length > 0)
					{
						processTask(expired[0]);
						continue;
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "lookup expired", e);
				}

				// wait
				try
				{
					synchronized (worker)
					{
						// Waits up to 60000 ms (one minute) unless notifyWorker has already fired.
						// The flag is reset either way, so one notification skips at most one
						// wait.
						if (!workerNotified)
							worker.wait(60000L);
						workerNotified = false;
					}
				}
				catch (InterruptedException ignored)
				{
					// An interrupt during the wait ends the loop. The Thread.interrupted check at
					// the loop head covers an interrupt that lands while a task is running, and it
					// clears the interrupt flag as it does so.
					break;
				}
			}
		}, TAG);

		// managers
		connectivityManager = ConnectivityManagerCompat.create(this);
		wifiManager = WifiManagerCompat.from(this);
		ethernetManager = EthernetManagerCompat.create(this);
		deviceName = BuildCompat.ADAPI.getDeviceName(this);
		baseUri = BuildCompat.ADAPI.buildAdapiUri(this, "security/certs#");
		dnsName = BuildCompat.ADAPI.getLocalHostname(this);
		// Started last, so the managers, names and URI that the task methods read are assigned
		// before the worker can run a task.
		worker.start();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();

		// worker
		try
		{
			// Interrupts the worker and waits up to 30 s for it before the database is closed
			// under it. A timeout or exception here is ignored and teardown continues.
			worker.interrupt();
			worker.join(30000);
		}
		catch (Exception ignored)
		{
		}

		// destroy
		try
		{
			database.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "database close: " + e);
		}
		worker = null;
		certificateAccess = null;
		database = null;
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: if the system kills the process, Android does not restart this service
		// on its own.
		return START_NOT_STICKY;
	}

	/**
	 * Runs one step for a row chosen by the worker, switching on its state ordinal. Ordinals 1 and
	 * 4 take the same path: SCEP providers go to enrollScep, CERT providers go to pollCertificate,
	 * and any other type, including the empty string for none, throws. Each exception from the
	 * step becomes failInfo for finishTask. Ordinal 5 syncs usages, 7 finishes with "canceled",
	 * and 8 deletes by name without finishing. Any other ordinal just finishes, which recomputes
	 * the state from the stored key store.
	 */
	public final void processTask(@NonNull CertificateData certificate)
	{
		var provider = certificate;
		switch (certificate.state.ordinal())
		{
			case 1:
			{
				try
				{
					switch (getProviderType(certificate))
					{
						case "SCEP":
							enrollScep(certificate);
							break;
						case "CERT":
							pollCertificate(certificate);
							break;
						default:
							throw new UnsupportedOperationException();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "enrollment error", e);
					finishTask(certificate, e.toString());
				}
				break;
			}
			case 4:
			{
				try
				{
					switch (getProviderType(certificate))
					{
						case "SCEP":
							enrollScep(certificate);
							break;
						case "CERT":
							pollCertificate(certificate);
							break;
						default:
							throw new UnsupportedOperationException();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "renewal error", e);
					finishTask(certificate, e.toString());
				}
				break;
			}
			case 5:
			{
				try
				{
					// When the task carries pending data, its usages are the target set. Without
					// it the row is compared with itself, so the usage equality check passes.
					if (certificate.taskDetails.has("data"))
						provider = new CertificateData(certificate.taskDetails.getJSONObject("data"));
					var keyStore = certificateAccess.getCertificateKeyStore(certificate.rowId);
					var date = new Date();
					var result = new JSONObject();
					// The non-short-circuit & runs both sync methods even when the usages differ
					// or the first sync fails. succeeded is true only if the usages match and both
					// syncs report success. Both syncs get provider.usages, so with pending data
					// they apply the new set.
					boolean succeeded = Objects.equals(certificate.usages, provider.usages)
							& syncUserCertificates(certificate, keyStore, provider.usages, result)
							& syncCaCertificates(certificate, keyStore, provider.usages, result);
					// Stores the sync outcome and the per-target details gathered in result
					// against the row's lastModifyTime. finishTask then clears taskDetails and
					// recomputes the state.
					certificateAccess.updateCertificateValidity(certificate.rowId, certificate.lastModifyTime, date, result, succeeded);
					finishTask(certificate, null);
				}
				catch (Exception e)
				{
					Log.e(TAG, "sync error", e);
					finishTask(certificate, e.toString());
				}
				break;
			}
			case 7:
			{
				finishTask(certificate, "canceled");
				break;
			}
			case 8:
			{
				try
				{
					// Removes rows by name, not by rowId. There is no finishTask on this path, and
					// a failure is only logged.
					certificateAccess.deleteByName(certificate.name);
				}
				catch (Exception e)
				{
					Log.e(TAG, "delete error", e);
				}
				break;
			}
			default:
				finishTask(certificate, null);
		}
	}

	/**
	 * Writes the row's task fields back and returns the row count from updateTaskState, or 0 if
	 * that throws. refreshTime uses the elapsedRealtime clock: a cooldown of 3600000 ms at uptime
	 * 1000 ms stores 3601000, and a null cooldown clears it. enrollScep and pollCertificate stop
	 * without storing anything when the count is 0 or less.
	 */
	public final int updateTask(@NonNull CertificateData certificate, @Nullable Long cooldownMillis, @Nullable String failInfo)
	{
		certificate.refreshTime = cooldownMillis != null ? SystemClock.elapsedRealtime() + cooldownMillis : null;
		// The error goes into taskState as an object holding timestamp and failInfo, replacing any
		// earlier error entry; a JSON failure just drops it.
		if (failInfo != null)
		{
			if (certificate.taskState == null)
				certificate.taskState = new JSONObject();
			try
			{
				certificate.taskState.put("error", new JSONObject().put("timestamp", ISO_DATE_FORMAT.format(new Date())).put("failInfo", failInfo));
			}
			catch (JSONException ignored)
			{
			}
		}
		try
		{
			return certificateAccess.updateTaskState(certificate.rowId, certificate.updateStamp, certificate.taskState, certificate.taskDetails, certificate.state, certificate.refreshTime);
		}
		catch (Exception e)
		{
			Log.e(TAG, "update task error", e);
			return 0;
		}
	}

	/**
	 * Ends a task: drops taskDetails, recomputes the state from the stored key store, picks a
	 * cooldown from the new state and writes everything through updateTask. dirty records, before
	 * taskDetails is cleared, whether there was still task data or an error.
	 */
	public final void finishTask(@NonNull CertificateData certificate, @Nullable String failInfo)
	{
		var dirty = certificate.taskDetails != null || failInfo != null;
		certificate.taskDetails = null;

		// state
		if (failInfo != null)
		{
			try
			{
				var state = getCertificateState(certificate);
				if (state.ordinal() != 0)
					certificate.state = state;
				else
					certificate.state = CertificateState.ERROR;
			}
			catch (Exception e)
			{
				certificate.state = CertificateState.ERROR;
			}
		}
		else
		{
			try
			{
				var state = getCertificateState(certificate);
				// keep the error state while no certificate is stored
				if (state.ordinal() != 0 || certificate.state != CertificateState.ERROR)
					certificate.state = state;
			}
			catch (Exception e)
			{
				// A failed state lookup on the success path is turned into an error: state ERROR,
				// taskState cleared, and the exception text passed on as failInfo to updateTask.
				certificate.state = CertificateState.ERROR;
				certificate.taskState = null;
				failInfo = e.toString();
			}
		}

		// expire
		Long cooldownMillis = null;
		// Cooldown follows the resulting ordinal. Ordinal 3 gets 3600000 ms (1 h). For ordinal 4,
		// a task that carried data or failed sets the state to ENROLLED with 14400000 ms (4 h); a
		// clean finish clears taskState and sets the refresh time to now. Any other ordinal gets
		// no refresh time.
		switch (certificate.state.ordinal())
		{
			case 3:
				cooldownMillis = 3600000L;
				break;
			case 4:
				if (dirty)
				{
					certificate.state = CertificateState.ENROLLED;
					cooldownMillis = 14400000L;
				}
				else
				{
					certificate.taskState = null;
					cooldownMillis = 0L;
				}
				break;
		}
		updateTask(certificate, cooldownMillis, failInfo);
	}

	/**
	 * Runs one SCEP step for a row: it either sends a new request, when no transaction is saved,
	 * or polls the pending one restored from taskDetails. A pending reply saves the transaction
	 * and rechecks in 5 min, and a failure reply finishes with the server's fail info. Success
	 * stores the CA and the key pair with the returned chain and moves the row to SYNCING.
	 * Exceptions it throws reach processTask, which finishes the task with them.
	 */
	public final void enrollScep(@NonNull CertificateData certificate) throws Exception
	{
		var provider = certificate;

		// disabled
		if (servicePolicy.isPolicyDisabled("scepClient"))
			throw new UnsupportedOperationException();

		// A fresh task gets empty taskDetails and taskState. An existing task keeps its details
		// and only gains a taskState if it has none, so a saved transaction and the retry count
		// carry over between passes.
		if (certificate.taskDetails == null)
		{
			certificate.taskDetails = new JSONObject();
			certificate.taskState = new JSONObject();
		}
		else if (certificate.taskState == null)
			certificate.taskState = new JSONObject();

		// data
		if (certificate.taskDetails.has("data"))
		{
			var data = certificate.taskDetails.getJSONObject("data");
			provider = new CertificateData(data);
		}

		// setup
		var scepTransactionData = certificate.taskDetails.optString("scepTransactionData");
		var password = certificate.taskDetails.optString("password");
		// A retry value of true means no limit (null), a number is the count of retries allowed,
		// and a missing value means 0. Example with retry 2: failures one and two store retry 1
		// and 2 and reschedule in 1 h; the third (3 > 2) finishes the task with the error.
		Long retryLimit = certificate.taskDetails.optBoolean("retry", false) ? null : certificate.taskDetails.optLong("retry", 0);
		String profile, digestAlgorithm, fingerprint, expectedFingerprint;
		X509Certificate x509Certificate, caCertificate;
		PrivateKey privateKey;
		URL url;
		EnrollmentResponse enrollmentResponse;

		// An absent or empty scepTransactionData means no request is outstanding, so a new one is
		// built; otherwise the else branch polls the saved transaction.
		if (TextUtils.isEmpty(scepTransactionData))
		{
			// new request
			url = new URL(provider.provider.url);
			if (provider.provider != null && !TextUtils.isEmpty(provider.provider.profile))
				profile = provider.provider.profile;
			else
				profile = "";

			// url
			var protocol = url.getProtocol();
			if (!protocol.equals("http") && !protocol.equals("https"))
			{
				finishTask(certificate, "unsupported provider protocol");
				return;
			}

			// network
			var networkInfo = connectivityManager.connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected())
			{
				updateTask(certificate, 60000L, null);
				return;
			}

			// key pair
			PublicKey publicKey;
			// Ordinal 1 creates a key pair, ordinal 4 reuses the stored one, and any other state
			// throws.
			switch (certificate.state.ordinal())
			{
				case 1:
				{
					// new key pair
					var keyPairGenerator = KeyPairGenerator.getInstance(provider.key != null && !TextUtils.isEmpty(provider.key.algorithm) ? provider.key.algorithm : "RSA");
					keyPairGenerator.initialize(provider.key != null && provider.key.size != null ? provider.key.size : 2048);
					var keyPair = keyPairGenerator.genKeyPair();
					privateKey = keyPair.getPrivate();
					publicKey = keyPair.getPublic();
					if (!TextUtils.isEmpty(provider.provider.fingerprint))
					{
						digestAlgorithm = provider.provider.fingerprintAlgorithm;
						fingerprint = provider.provider.fingerprint.replaceAll("[^0-9a-fA-F]", "");
					}
					else
					{
						fingerprint = null;
						digestAlgorithm = null;
					}
					x509Certificate = null;
					expectedFingerprint = null;
					break;
				}
				case 4:
				{
					// existing key pair
					var keyStores = certificateAccess.getCertificateKeyStore(certificate.rowId);
					privateKey = keyStores.getPrivateKey(certificate.name);
					var chainCaCertificate = (X509Certificate) keyStores.getCaCertificate(certificate.name);
					x509Certificate = (X509Certificate) keyStores.getUserCertificate(certificate.name);
					publicKey = x509Certificate.getPublicKey();
					if (chainCaCertificate != null)
					{
						var fingerprintDigest = MessageDigest.getInstance("SHA-256");
						var hexCharArray = Hex.encodeHex(fingerprintDigest.digest(chainCaCertificate.getEncoded()));
						fingerprint = new String(hexCharArray);
						digestAlgorithm = "SHA-256";
					}
					else if (!TextUtils.isEmpty(provider.provider.fingerprint))
					{
						digestAlgorithm = provider.provider.fingerprintAlgorithm;
						fingerprint = provider.provider.fingerprint.replaceAll("[^0-9a-fA-F]", "");
					}
					else
					{
						digestAlgorithm = null;
						fingerprint = null;
					}

					var fingerprintDigest = MessageDigest.getInstance("SHA-256");
					var hexCharArray = Hex.encodeHex(fingerprintDigest.digest(x509Certificate.getEncoded()));
					expectedFingerprint = new String(hexCharArray);
					break;
				}
				default:
					throw new UnsupportedOperationException();
			}

			// insecure protocol
			if (protocol.equals("http") && TextUtils.isEmpty(fingerprint))
			{
				// Plain http is accepted only with a fingerprint to check the CA against; without
				// one the task finishes with this error instead of retrying.
				finishTask(certificate, "fingerprint is required for insecure provider protocol");
				return;
			}

			// verifier
			CertificateVerifier certificateVerifier;
			if (TextUtils.isEmpty(fingerprint))
			{
				certificateVerifier = new OptimisticCertificateVerifier();
			}
			else
			{
				// With a fingerprint, the CA is checked against its decoded bytes using
				// digestAlgorithm, or MD5 when none is given. A hex string of odd length makes
				// decodeHex throw, which ends the task through processTask.
				var fingerprintDigest = MessageDigest.getInstance(!TextUtils.isEmpty(digestAlgorithm) ? digestAlgorithm : "MD5");
				var fingerprintBytes = Hex.decodeHex(fingerprint.toCharArray());
				certificateVerifier = new MessageDigestCertificateVerifier(fingerprintDigest, fingerprintBytes);
			}

			// retrieve CA
			Log.d(TAG, "SCEP connect: alias = " + certificate.name + ", url = " + url + ", fingerprint = " + digestAlgorithm + ":" + fingerprint);
			var client = new Client(url, certificateVerifier);
			Capabilities capabilities;
			CertStore certStore;
			try
			{
				// Capabilities, which supply the default signature digest, and the CA cert store
				// are fetched before any request is sent. A failure here follows the retry rule:
				// the error is recorded and the row is rechecked in 1 h.
				capabilities = client.getCaCapabilities(profile);
				certStore = client.getCaCertificate(profile);
			}
			catch (Exception e)
			{
				var totalRetry = certificate.taskState.optLong("retry", 0) + 1;
				if (retryLimit == null || totalRetry <= retryLimit)
				{
					certificate.taskState.put("retry", totalRetry);
					updateTask(certificate, 3600000L, e.toString());
				}
				else
					finishTask(certificate, e.toString());
				return;
			}

			// selected CA
			caCertificate = ((AbstractCertStoreInspector) inspectorFactory.getInstance(certStore)).getIssuer();

			// csr keypair
			ContentSigner contentSigner;
			// A renewal signs with the existing key, using the current certificate's signature
			// algorithm. A new request first builds a signing algorithm and a temporary
			// self-signed certificate.
			if (x509Certificate != null)
			{
				contentSigner = new JcaContentSignerBuilder(x509Certificate.getSigAlgName()).build(privateKey);
			}
			else
			{
				// builder
				var algKey = provider.request != null && !TextUtils.isEmpty(provider.request.signatureAlgorithm)
						? provider.request.signatureAlgorithm
						: capabilities.getStrongestMessageDigest().getAlgorithm().replace("-", "") + "with" + privateKey.getAlgorithm();
				// Without a configured algorithm the name is built from the server's strongest
				// digest: "SHA-256" loses its hyphen and, with an RSA key, gives "SHA256withRSA".
				contentSigner = new JcaContentSignerBuilder(algKey).build(privateKey);

				// subject
				X500Principal subject;
				// A configured subject without any CN= component gets one built from deviceName,
				// so "O=Example" becomes "O=Example,CN=" followed by the device name.
				if (provider.request != null && !TextUtils.isEmpty(provider.request.subject))
				{
					var hasCommonName = false;
					for (var s : GenericConverters.splitDecodedList(provider.request.subject))
						if (s.startsWith("CN="))
						{
							hasCommonName = true;
							break;
						}
					if (!hasCommonName)
						subject = new X500Principal(provider.request.subject + ",CN=" + deviceName);
					else
						subject = new X500Principal(provider.request.subject);
				}
				else
					subject = new X500Principal("CN=" + deviceName);

				// self-signed identity
				var currentTimeMillis = System.currentTimeMillis();
				// The certificate is self-signed (the subject is also the issuer), has serial 1,
				// and is valid from 50065408 ms (about 13.9 h) before now to the same span after.
				// It goes to client.enrol together with the key and supplies the request's subject
				// and public key.
				var serialNumber = BigInteger.ONE;
				var notBefore = new Date(currentTimeMillis - 50065408L);
				var notAfter = new Date(currentTimeMillis + 50065408L);

				// builder
				var certificateBuilder = new JcaX509v3CertificateBuilder(subject, serialNumber, notBefore, notAfter, subject, publicKey);

				// extensions
				var keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyCertSign);
				// This certificate carries keyCertSign, which the key usage in the request's
				// extensions below leaves out.
				certificateBuilder.addExtension(X509Extension.keyUsage, false, keyUsage);

				// x509
				var certificateHolder = certificateBuilder.build(contentSigner);
				x509Certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);
			}

			// request
			var requestBuilder = new JcaPKCS10CertificationRequestBuilder(x509Certificate.getSubjectX500Principal(), x509Certificate.getPublicKey());

			// challenge
			requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(password));
			// clientAuth is always requested. APP adds serverAuth and VPN adds ipsecUser. The
			// first EAP- usage adds both EAP purposes and the loop stops, so several EAP- usages
			// do not add them twice.
			var usages = new Vector<>(Arrays.asList(new KeyPurposeId[] {}));
			usages.add(KeyPurposeId.id_kp_clientAuth);
			if (provider.usages != null)
			{
				if (provider.usages.contains("APP"))
					usages.add(KeyPurposeId.id_kp_serverAuth);
				if (provider.usages.contains("VPN"))
					usages.add(KeyPurposeId.id_kp_ipsecUser);

				// EAP
				for (var usage : provider.usages)
					if (usage.startsWith("EAP-"))
					{
						usages.add(KeyPurposeId.id_kp_eapOverPPP);
						usages.add(KeyPurposeId.id_kp_eapOverLAN);
						break;
					}
			}

			// alt name
			var generalNamesBuilder = new GeneralNamesBuilder();
			generalNamesBuilder.addName(new GeneralName(2, dnsName)); // DNS
			generalNamesBuilder.addName(new GeneralName(6, baseUri + Uri.encode(certificate.name))); // URI

			// Key usage, extended key usage and subject alternative names go into a PKCS#9
			// extension request attribute, which is how a CSR asks the CA for extensions.
			final X509ExtensionsGenerator extensionsGenerator = new X509ExtensionsGenerator();

			// key usage
			extensionsGenerator.addExtension(X509Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));

			// extended key usage
			extensionsGenerator.addExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usages));

			// subject alt names
			extensionsGenerator.addExtension(X509Extension.subjectAlternativeName, false, generalNamesBuilder.build());

			// csr extensions
			requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());

			// build
			PKCS10CertificationRequest request = requestBuilder.build(contentSigner);

			// request
			Log.d(TAG, "SCEP enrol: alias = " + certificate.name + ", state = " + certificate.state);
			try
			{
				// Enrols with the self-signed or current certificate and its key. Errors follow
				// the same retry rule as the CA fetch.
				enrollmentResponse = client.enrol(x509Certificate, privateKey, request, profile);
			}
			catch (Exception e)
			{
				var totalRetry = certificate.taskState.optLong("retry", 0) + 1;
				if (retryLimit == null || totalRetry <= retryLimit)
				{
					certificate.taskState.put("retry", totalRetry);
					updateTask(certificate, 3600000L, e.toString());
				}
				else
					finishTask(certificate, e.toString());
				return;
			}
		}
		else
		{
			// poll
			var transactionData = new ScepTransactionData(scepTransactionData);
			// Everything needed to continue comes from the saved transaction rather than the
			// provider settings, including URL, profile and fingerprint.
			x509Certificate = transactionData.certificate;
			privateKey = transactionData.privateKey;
			profile = transactionData.profile;
			fingerprint = transactionData.fingerprint;
			digestAlgorithm = transactionData.digestAlgorithm;

			// verifier
			CertificateVerifier certificateVerifier;
			if (TextUtils.isEmpty(fingerprint))
			{
				certificateVerifier = new OptimisticCertificateVerifier();
			}
			else
			{
				var fingerprintDigest = MessageDigest.getInstance(!TextUtils.isEmpty(digestAlgorithm) ? digestAlgorithm : "MD5");
				var fingerprintBytes = Hex.decodeHex(fingerprint.toCharArray());
				certificateVerifier = new MessageDigestCertificateVerifier(fingerprintDigest, fingerprintBytes);
			}

			// CA
			url = transactionData.url;
			Log.d(TAG, "SCEP connect: alias = " + certificate.name + ", url = " + url + ", fingerprint = " + digestAlgorithm + ":" + fingerprint);
			var client = new Client(url, certificateVerifier);
			try
			{
				var certStore = client.getCaCertificate(profile);
				caCertificate = ((AbstractCertStoreInspector) inspectorFactory.getInstance(certStore)).getIssuer();
				Log.d(TAG, "SCEP poll: alias = " + certificate.name + ", state = " + certificate.state);
				enrollmentResponse = client.poll(x509Certificate, privateKey, x509Certificate.getSubjectX500Principal(), transactionData.transactionId, profile);
			}
			catch (Exception e)
			{
				// Any error while polling only logs a warning and rechecks in 300000 ms (5 min);
				// unlike the new-request path, it records no error and counts no retry.
				Log.w(TAG, "SCEP: alias = " + certificate.name + ", transaction pending due to exception", e);
				updateTask(certificate, 300000L, null);
				return;
			}
			expectedFingerprint = transactionData.expectedFingerprint;
		}

		if (enrollmentResponse.isPending())
		{
			// pending
			Log.d(TAG, "SCEP: alias = " + certificate.name + ", result = pending");
			var data = certificate.taskDetails;
			var byteData = new ByteArrayOutputStream();
			var objectData = new ObjectOutputStream(byteData);
			var transactionId = enrollmentResponse.getTransactionId();
			// The write order must match the read order in ScepTransactionData's constructor: id,
			// url, certificate, key, profile, digest algorithm, fingerprint, expected fingerprint.
			objectData.writeObject(transactionId);
			objectData.writeObject(url);
			objectData.writeObject(x509Certificate);
			objectData.writeObject(privateKey);
			objectData.writeObject(profile);
			objectData.writeObject(digestAlgorithm);
			objectData.writeObject(fingerprint);
			objectData.writeObject(expectedFingerprint);
			objectData.flush();
			objectData.close();
			var d64 = Base64.encodeToString(byteData.toByteArray(), Base64.DEFAULT);
			// The data is stored base64-encoded in taskDetails, which finishTask clears, so the
			// saved transaction lasts only until the task ends.
			data.put("scepTransactionData", d64);

			// store
			certificate.taskState.put("pending", true);
			// taskState shows pending and the transaction id; the pending flag is removed on any
			// non-pending reply below.
			certificate.taskState.put("transactionId", transactionId.toString());
			updateTask(certificate, 300000L, null);
			return;
		}
		else
			certificate.taskState.remove("pending");

		// A failure reply ends the task with the name of the failInfo enum constant as the error.
		if (enrollmentResponse.isFailure())
		{
			var failInfo = enrollmentResponse.getFailInfo().name();
			Log.e(TAG, "SCEP: alias = " + certificate.name + ", result = " + failInfo);
			finishTask(certificate, failInfo);
			return;
		}

		// success
		if (updateTask(certificate, 0L, null) <= 0)
		{
			// The row is written with a zero cooldown before anything is stored. If updateTask
			// reports no row updated, the issued certificate is dropped unsaved.
			Log.e(TAG, "SCEP: alias = " + certificate.name + ", result = transaction aborted due to new task");
			return;
		}

		// dupe
		var keyStore = new CertificateKeyStore(certificate.rowId, certificate.name);
		// The first certificate of the returned cert store is taken as the user certificate, and
		// the whole array as the key entry's chain.
		var chain = enrollmentResponse.getCertStore().getCertificates(null).toArray(new Certificate[0]);
		var userCertificate = chain[0];
		// On a renewal, getting the current certificate back (same SHA-256) ends the task without
		// saving anything.
		if (!TextUtils.isEmpty(expectedFingerprint))
		{
			var fingerprintDigest = MessageDigest.getInstance("SHA-256");
			var hexCharArray = Hex.encodeHex(fingerprintDigest.digest(userCertificate.getEncoded()));
			if (expectedFingerprint.equals(new String(hexCharArray)))
			{
				Log.w(TAG, "SCEP: alias = " + certificate.name + ", result = duplicated certificate returned");
				finishTask(certificate, null);
				return;
			}
		}

		// save
		keyStore.keystore.setEntry("CA_" + certificate.name, new KeyStore.TrustedCertificateEntry(caCertificate), null);
		// The entries are named CA_ and USER_ followed by the certificate name, the prefixes
		// syncCaCertificates and syncUserCertificates look for. The CA is the issuer found when
		// the cert store was fetched.
		keyStore.keystore.setKeyEntry("USER_" + certificate.name, privateKey, "KEYENTRY_PASSWORD".toCharArray(), chain);
		keyStore.info = new CertificateKeyStore.Info((X509Certificate) userCertificate);
		Log.d(TAG, "SCEP: alias = " + certificate.name + ", result = succeeded");
		var insertedId = certificateAccess.insertKeyStores(keyStore);
		// insertKeyStores returns ids; a first id of 0 or less throws, and processTask turns that
		// into a finishTask error.
		if (insertedId[0] <= 0)
			throw new Exception("database error");

		// sync
		certificate.state = CertificateState.SYNCING;
		// Moves the row to SYNCING with its refresh time set to now.
		updateTask(certificate, 0L, null);
	}

	/**
	 * Downloads a single certificate from the provider URL and stores it as the row's CA entry.
	 * Like enrollScep, it handles ordinal 1 (nothing stored) or 4 (compared against the stored
	 * CA), checks policy, protocol and network first, and applies the retry setting to connection
	 * errors and 5xx replies. Other errors, a fingerprint mismatch or an unchanged certificate
	 * finish the task.
	 */
	public final void pollCertificate(@NonNull CertificateData certificate) throws Exception
	{
		var provider = certificate;

		// disabled
		if (servicePolicy.isPolicyDisabled("certificateManagement"))
			throw new UnsupportedOperationException();

		// params
		String protocol, expectedFingerprint, fingerprintAlgorithm;
		Long retryLimit;
		URL url;
		if (certificate.taskDetails == null)
		{
			certificate.taskDetails = new JSONObject();
			certificate.taskState = new JSONObject();
		}
		else if (certificate.taskState == null)
			certificate.taskState = new JSONObject();

		// data
		if (certificate.taskDetails.has("data"))
		{
			var data = certificate.taskDetails.getJSONObject("data");
			provider = new CertificateData(data);
		}

		// setup
		String password;
		password = certificate.taskDetails.optString("password");
		// Same retry setting as enrollScep: true means no limit, a number limits the retries, and
		// a missing value means none.
		retryLimit = certificate.taskDetails.optBoolean("retry", false) ? null : certificate.taskDetails.optLong("retry", 0);
		Certificate chainCaCertificate;
		switch (certificate.state.ordinal())
		{
			case 1:
			{
				// no existence
				chainCaCertificate = null;
				break;
			}
			case 4:
			{
				// With ordinal 4 the stored CA certificate is the reference, so an unchanged
				// download is recognized below.
				var keyStores = certificateAccess.getCertificateKeyStore(certificate.rowId);
				chainCaCertificate = (X509Certificate) keyStores.getCaCertificate(certificate.name);
				break;
			}
			default:
				throw new UnsupportedOperationException();
		}

		// existing
		url = new URL(provider.provider.url);

		// fingerprint
		if (!TextUtils.isEmpty(provider.provider.fingerprint))
		{
			fingerprintAlgorithm = provider.provider.fingerprintAlgorithm;
			// Only hex digits are kept, so "12:ab" becomes "12ab".
			expectedFingerprint = provider.provider.fingerprint.replaceAll("[^0-9a-fA-F]", "");
		}
		else
		{
			expectedFingerprint = null;
			fingerprintAlgorithm = null;
		}
		String chainCaFingerprint;
		if (chainCaCertificate != null)
		{
			var fingerprintDigest = MessageDigest.getInstance("SHA-256");
			var hexCharArray = Hex.encodeHex(fingerprintDigest.digest(chainCaCertificate.getEncoded()));
			chainCaFingerprint = new String(hexCharArray);
		}
		else
		{
			chainCaFingerprint = null;
		}

		// url
		protocol = url.getProtocol();
		// http needs a fingerprint, and anything other than http or https is refused; both end the
		// task with an error instead of retrying.
		if (protocol.equals("http"))
		{
			if (expectedFingerprint == null)
			{
				finishTask(certificate, "fingerprint is required for insecure provider protocol");
				return;
			}
		}
		else if (!protocol.equals("https"))
		{
			finishTask(certificate, "unsupported provider protocol");
			return;
		}

		// network
		var networkInfo = connectivityManager.connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
		{
			updateTask(certificate, 60000L, null);
			return;
		}

		// http client
		var conn = (HttpURLConnection) url.openConnection();
		// 30 s connect and read timeouts, no caching, and redirects followed.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestMethod("GET");

		// body
		Log.d(TAG, "CERT poll: alias = " + certificate.name + ", state = " + certificate.state);
		byte[] body;
		try
		{
			try
			{
				conn.connect();

				int respCode = conn.getResponseCode();
				// For a reply other than 200, a 5xx code (500–599) is thrown into the catch below
				// and retried. Any other code ends the task with the code and message, e.g. "404
				// Not Found".
				if (respCode != HttpURLConnection.HTTP_OK)
				{
					String result = String.format("%d %s", respCode, conn.getResponseMessage());
					if (500 <= respCode && respCode < 600)
						throw new Exception(result);
					Log.e(TAG, "CERT: alias = " + certificate.name + ", result = " + result);
					finishTask(certificate, result);
					return;
				}

				// read body
				body = ByteStreams.toByteArray(ByteStreams.limit(conn.getInputStream(), 65536));
			}
			catch (Exception e)
			{
				// Connection errors and 5xx replies count against the retry limit and recheck in
				// 3600000 ms (1 h) with the error recorded; past the limit the task finishes with
				// the error. The body read above is cut off at 65536 bytes.
				var totalRetry = certificate.taskState.optLong("retry", 0) + 1;
				if (retryLimit == null || totalRetry <= retryLimit)
				{
					certificate.taskState.put("retry", totalRetry);
					updateTask(certificate, 3600000L, e.toString());
				}
				else
					finishTask(certificate, e.toString());
				return;
			}
		}
		finally
		{
			// Runs on every exit from the request, including the early returns.
			conn.disconnect();
		}

		// Same guard as in enrollScep: nothing is stored if updateTask reports no row updated.
		if (updateTask(certificate, 0L, null) <= 0)
		{
			Log.e(TAG, "CERT: alias = " + certificate.name + ", result = transaction aborted due to new task");
			return;
		}

		// cert
		var cf = CertificateFactory.getInstance("X.509");
		var bais = new ByteArrayInputStream(body);
		// Parses the body as one X.509 certificate; a body that does not parse throws and ends the
		// task through processTask.
		var x509Certificate = cf.generateCertificate(bais);

		// verify
		if (expectedFingerprint != null)
		{
			var cmp = Hex.decodeHex(expectedFingerprint.toCharArray());
			// The fingerprint check hashes with fingerprintAlgorithm, or MD5 when it is empty, and
			// compares with MessageDigest.isEqual; a mismatch ends the task.
			var certificateHash = MessageDigest.getInstance(TextUtils.isEmpty(fingerprintAlgorithm) ? "MD5" : fingerprintAlgorithm).digest(x509Certificate.getEncoded());
			if (!MessageDigest.isEqual(certificateHash, cmp))
			{
				finishTask(certificate, "fingerprint mismatch");
				return;
			}
		}
		var keyStore = new CertificateKeyStore(certificate.rowId, certificate.name);

		// dupe
		if (!TextUtils.isEmpty(chainCaFingerprint))
		{
			// A match with the stored CA's SHA-256 means the download is unchanged, so the task
			// finishes without writing a new key store.
			var fingerprintDigest = MessageDigest.getInstance("SHA-256");
			var hexCharArray = Hex.encodeHex(fingerprintDigest.digest(x509Certificate.getEncoded()));
			if (chainCaFingerprint.equals(new String(hexCharArray)))
			{
				Log.w(TAG, "CERT: alias = " + certificate.name + ", result = duplicated certificate returned");
				finishTask(certificate, null);
				return;
			}
		}

		// new certificate
		keyStore.keystore.setEntry("CA_" + certificate.name, new KeyStore.TrustedCertificateEntry(x509Certificate), null);
		// Only a trusted CA_ entry is written, with its Info taken from the downloaded
		// certificate.
		keyStore.info = new CertificateKeyStore.Info((X509Certificate) x509Certificate);
		Log.d(TAG, "CERT: alias = " + certificate.name + ", result = succeeded");
		var insertedId = certificateAccess.insertKeyStores(keyStore);
		if (insertedId[0] <= 0)
			throw new Exception("database error");

		// sync
		certificateAccess.clearFlag(certificate.rowId);
		// Unlike enrollScep, this clears the row's flag, then moves the row to SYNCING with its
		// refresh time set to now.
		certificate.state = CertificateState.SYNCING;
		updateTask(certificate, 0L, null);
	}

	/**
	 * Derives the state from the stored key store info alone: with no info the state is RESET.
	 * Otherwise the time left until notAfter is compared with renewalDays (30 when null) in ms.
	 * Example: 30 days is 30 × 86400 × 1000 = 2592000000 ms, so 40 days left gives ENROLLED, 10
	 * days gives RENEWING, and a notAfter already past gives EXPIRED.
	 */
	@NonNull
	public final CertificateState getCertificateState(@NonNull CertificateData certificate)
	{
		// info
		var info = certificateAccess.getCertificateKeyStoreInfo(certificate.rowId);
		if (info == null)
			return CertificateState.RESET;

		// expired
		var currentTimeMillis = System.currentTimeMillis();
		var difference = info.notAfter.getTime() - currentTimeMillis;
		var renewalThreshold = (certificate.renewalDays != null ? certificate.renewalDays : 30f) * 86400f * 1000f;
		if (difference >= renewalThreshold)
			return CertificateState.ENROLLED;
		else if (difference >= 0)
			return CertificateState.RENEWING;
		else
			return CertificateState.EXPIRED;
	}

	/**
	 * Prefers the type in the pending task's data.provider, where a missing type yields an empty
	 * string. Without such data it falls back to the row's own provider type, and null becomes an
	 * empty string, which processTask treats as unsupported.
	 */
	@NonNull
	public static String getProviderType(@NonNull CertificateData certificate)
	{
		var data = certificate.taskDetails == null ? null : certificate.taskDetails.optJSONObject("data");
		var provider = data == null ? null : data.optJSONObject("provider");
		var providerType = provider == null ? (certificate.provider != null ? certificate.provider.type : null) : provider.optString("type");
		return providerType == null ? "" : providerType;
	}

	/**
	 * Reconciles each listed authority with the system CA store and records the result. For each
	 * one it checks whether the certificate is already in AndroidCAStore and ORs the flags of
	 * every key store bound to it: bit 1 asks for trust, bit 2 for distrust. It returns true only
	 * if every install or uninstall it attempted succeeded. Any exception makes it return false
	 * and skips the remaining ids.
	 */
	public final boolean syncAuthorities(long[] authorityIds)
	{
		try
		{
			// AndroidCAStore holds the system and user CA certificates; getCertificateAlias finds
			// a match by certificate, not by name.
			var systemKeystore = KeyStore.getInstance("AndroidCAStore");
			systemKeystore.load(null, null);
			var succeeded = true;
			for (var id : authorityIds)
			{
				var authority = certificateAccess.getAuthority(id);
				var certificate = authority.certificate;
				var authorityId = authority.id;
				var principal = ((X509Certificate) certificate).getSubjectX500Principal().getName();
				var systemCert = systemKeystore.getCertificateAlias(certificate) != null;
				var trusted = false;
				var untrusted = false;
				for (var usage : certificateAccess.getKeyStoreFlags(authorityId))
				{
					if ((usage & 1L) != 0)
						trusted = true;
					if ((usage & 2L) != 0)
						untrusted = true;
				}

				// state
				var systemInstall = false;
				var systemUninstall = false;
				var nextState = AuthorityState.NONE;
				var authorityState = authority.state;

				// action
				if (trusted == untrusted)
				{
					// no demand: revert earlier changes
					switch (authorityState.ordinal())
					{
						// When both flags or neither are set there is no demand: ordinal 1 is
						// uninstalled if still present, ordinal 2 is reinstalled if missing, and
						// nextState stays NONE.
						case 1:
							systemUninstall = systemCert;
							break;
						case 2:
							systemInstall = !systemCert;
							break;
					}
				}
				else if (trusted)
				{
					// missing for system
					if (!systemCert)
					{
						// Trusted and absent means install and record INSTALLED. Example: a
						// TRUST-only key store whose certificate is not in AndroidCAStore leads to
						// installCaCert, and on success the row becomes INSTALLED.
						nextState = AuthorityState.INSTALLED;
						systemInstall = true;
					}
					else
						switch (authorityState.ordinal())
						{
							// Already present: ordinals 0 and 1 are kept, and any other state
							// becomes NONE.
							case 0:
							case 1:
								nextState = authorityState;
								break;
						}
				}
				else if (untrusted)
				{
					// extra for system
					if (systemCert)
					{
						// Distrusted and present means uninstall and record UNINSTALLED; when
						// absent, ordinals 0 and 2 are kept and others become NONE.
						nextState = AuthorityState.UNINSTALLED;
						systemUninstall = true;
					}
					else
						switch (authorityState.ordinal())
						{
							case 0:
							case 2:
								nextState = authorityState;
								break;
						}
				}
				else
					nextState = authorityState;

				// system cert
				var done = true;
				// done turns false if a needed install or uninstall fails. The row is updated or
				// deleted only while done is true, so a failed change keeps the old state for the
				// next sync to retry. An authority with neither flag is deleted; otherwise its
				// state is written only if it changed.
				if (systemInstall)
				{
					boolean installed;
					try
					{
						// Success comes from installCaCert's boolean, with an exception counting
						// as failure. uninstallCaCert returns nothing, so below only an exception
						// counts as failure.
						installed = deviceAdmin.devicePolicyManager.installCaCert(deviceAdmin.adminComponent, certificate.getEncoded());
					}
					catch (Exception e)
					{
						installed = false;
					}
					if (!installed)
					{
						Log.e(TAG, "unable to install ca to system: " + principal);
						done = false;
					}
					else
						Log.d(TAG, "install ca to system: " + principal);
				}
				if (systemUninstall)
				{
					var removed = false;
					try
					{
						deviceAdmin.devicePolicyManager.uninstallCaCert(deviceAdmin.adminComponent, certificate.getEncoded());
						removed = true;
					}
					catch (Exception ignored)
					{
					}
					if (removed)
						Log.d(TAG, "uninstall ca from system: " + principal);
					else
					{
						Log.e(TAG, "unable to uninstall ca from system: " + principal);
						done = false;
					}
				}

				// sync
				if (done)
				{
					// no certificate
					if (!trusted && !untrusted)
						certificateAccess.deleteAuthorities(new long[] { authorityId });
					else if (authorityState != nextState)
						certificateAccess.updateAuthorityState(authorityId, nextState);
				}
				// A failed authority makes the overall result false, but the loop goes on to the
				// rest.
				succeeded &= done;
			}

			// done
			return succeeded;
		}
		catch (Exception e)
		{
			Log.e(TAG, "sync authority error", e);
			return false;
		}
	}

	/**
	 * Applies the trust usages of one row's CA entry and reports whether all of them succeeded,
	 * writing details into taskState. Key store flags are reset first, so usages removed since the
	 * last sync stop counting. The CA is then bound to an authority with the new flags, put into
	 * the Wi-Fi keystore when a Wi-Fi or Ethernet trust usage exists, and set on matching
	 * enterprise configurations. Finally syncAuthorities reconciles every authority of this row
	 * with the system store.
	 */
	public final boolean syncCaCertificates(@NonNull CertificateData theData, @NonNull CertificateKeyStore keyStore, @Nullable HashSet<String> usages, @NonNull JSONObject taskState)
	{
		var failed = false;
		final var certificateId = theData.rowId;
		try
		{
			// update cert usage
			certificateAccess.resetKeyStoreFlags(certificateId);
			var authorityId = 0L;
			// Only a row with usages, a CA_ entry and containsKey false for its name takes this
			// path; otherwise only the flag reset and the authority sync below run.
			if (usages != null && !usages.isEmpty() && keyStore.keystore.isCertificateEntry("CA_" + theData.name) && !keyStore.containsKey(theData.name))
			{
				var certificate = keyStore.getCaCertificate(theData.name);
				var certificateRaw = certificate.getEncoded();
				// TRUST sets bit 1 and UNTRUST bit 2, so both together give 3, which
				// syncAuthorities treats as no demand. With neither, no authority is bound and
				// authorityId stays 0.
				var usageFlag = usages.contains("TRUST") ? 1L : 0L;
				if (usages.contains("UNTRUST"))
					usageFlag |= 2L;
				if (usageFlag != 0)
				{
					authorityId = CertificateAccess_Impl.getOrInsertAuthorityId((CertificateAccess_Impl) certificateAccess, certificate);

					// bind certificate
					var currentAuthorityId = keyStore.authorityId;
					var keyStoreId = keyStore.id;
					// Rebinds only when the key store points at another authority or at none.
					if (currentAuthorityId == null || currentAuthorityId != authorityId)
						certificateAccess.updateKeyStoreAuthority(keyStoreId, authorityId);
					certificateAccess.updateKeyStoreFlags(keyStoreId, usageFlag);
				}

				// sync system: required
				var systemSelectable = false;
				// Any Wi-Fi or Ethernet trust usage needs the CA in the Wi-Fi keystore.
				// systemSelectable records whether that worked and decides below whether
				// configurations can refer to it by alias.
				if (usages.contains("TRUST-WIFI") || usages.contains("TRUST-ETHERNET") || usages.stream().filter(usage -> usage.startsWith("TRUST-WIFI-")).findAny().isPresent())
				{
					try
					{
						systemSelectable = deviceAdmin.policyCompat.installWifiCaCert(deviceAdmin.adminComponent, certificateRaw, theData.name);
					}
					catch (Exception ignored)
					{
					}
					if (systemSelectable)
						Log.d(TAG, "install ca cert to wifi keystore: alias = " + theData.name);
					else
						Log.w(TAG, "cannot install ca cert to wifi keystore: alias = " + theData.name);
				}

				// sync system: wifi config
				var ssidGroup = HashMultimap.<String, WifiConfigurationCompat>create();
				var installedConfigs = new JSONArray();
				var installedEthernetConfigs = new JSONArray();
				var configsLoaded = false;
				var configChanged = false;
				for (var usage : usages)
					if (usage.startsWith("TRUST-WIFI-"))
					{
						// Strips the 11-character "TRUST-WIFI-" prefix, so "TRUST-WIFI-Office"
						// gives SSID "Office".
						var ssid = usage.substring(11);
						// Every key store with this usage and a CA certificate is set on the
						// network together. If this row's key store is not among them, the SSID
						// counts as failed.
						var selectableCertificate = findCertificatesByAlias(usage);
						if (selectableCertificate.stream().anyMatch(a -> a.id == keyStore.id))
						{
							// Configured networks are read once per call and grouped by SSID,
							// since several may share one.
							if (!configsLoaded)
							{
								for (var wifiConfiguration : wifiManager.getConfiguredNetworkList())
									ssidGroup.put(wifiConfiguration.getSsid(), wifiConfiguration);
								configsLoaded = true;
							}
							var installed = false;
							for (var config : ssidGroup.get(ssid))
							{
								try
								{
									WifiEnterpriseConfigCompat enterpriseConfig = null;
									var wifiEnterpriseConfig = config.wifiConfiguration.enterpriseConfig;
									if (wifiEnterpriseConfig != null)
										enterpriseConfig = new WifiEnterpriseConfigCompat(wifiEnterpriseConfig);
									var securityType = config.getSecurityType();
									// Only security types 3 and 9 with CA certificate support are
									// handled; anything else throws into the catch and counts as a
									// failure for this configuration.
									if ((securityType != 3 && securityType != 9) || !enterpriseConfig.supportsCaCertificate())
										throw new UnsupportedOperationException();
									// Aliases are tried first when the CA reached the Wi-Fi
									// keystore; otherwise, or if setting the aliases fails, the
									// certificates themselves are set.
									if (!systemSelectable || !enterpriseConfig.setCaCertificateAliases(selectableCertificate.stream().map(a -> a.dataName).filter(Objects::nonNull).toArray(String[]::new)))
									{
										// full
										enterpriseConfig.setCaCertificates(selectableCertificate.stream().map(a -> (X509Certificate) a.getCaCertificate(a.dataName)).filter(Objects::nonNull).toArray(X509Certificate[]::new));
									}
									enterpriseConfig.applyChanges();
									// A configuration counts only if it has a network id and
									// tryConnectNetwork succeeds. The SSID is recorded once even
									// when several configurations match, and any failing
									// configuration still marks the sync failed.
									if (config.wifiConfiguration.networkId >= 0 && wifiManager.tryConnectNetwork(config))
									{
										if (!installed)
										{
											installedConfigs.put(ssid);
											installed = true;
										}
										configChanged = true;
										Log.d(TAG, "install ca cert to wifi config: alias = " + theData.name + ", SSID = " + config.getSsid());
										continue;
									}
								}
								catch (Exception ignored)
								{
								}
								Log.e(TAG, "cannot install ca cert to wifi config: alias = " + theData.name + ", SSID = " + config.getSsid());
								failed = true;
							}
							// An SSID with no matching configured network is a failure too.
							if (!installed)
								failed = true;
						}
						else
						{
							Log.d(TAG, "ca cert changed for wifi config: alias = " + theData.name + ", SSID = " + ssid);
							failed = true;
						}
					}
					else if (usage.equals("TRUST-ETHERNET"))
					{
						var ethernetIf = ethernetManager.getDefaultInterface();
						var selectableCertificate = findCertificatesByAlias(usage);
						if (selectableCertificate.stream().anyMatch(a -> a.id == keyStore.id))
						{
							// Ethernet uses the default interface's configuration and requires
							// security type 3 with CA support. On success the configuration is
							// written back and the interface recorded.
							var config = ethernetManager.getConfiguration(ethernetManager.getDefaultInterface());
							var enterpriseConfig = config.enterpriseConfig;
							try
							{
								if (config.getSecurityType() != 3 || !enterpriseConfig.supportsCaCertificate())
									throw new UnsupportedOperationException();
								if (!systemSelectable || !enterpriseConfig.setCaCertificateAliases(selectableCertificate.stream().map(a -> a.dataName).filter(Objects::nonNull).toArray(String[]::new)))
								{
									// full
									enterpriseConfig.setCaCertificates(selectableCertificate.stream().map(a -> (X509Certificate) a.getCaCertificate(a.dataName)).filter(Objects::nonNull).toArray(X509Certificate[]::new));
								}
								enterpriseConfig.applyChanges();
								ethernetManager.setConfiguration(ethernetManager.getDefaultInterface(), config);
								installedEthernetConfigs.put(ethernetIf);
								Log.d(TAG, "install ca cert to ethernet config: alias = " + theData.name);
							}
							catch (Exception e)
							{
								Log.e(TAG, "cannot install ca cert to ethernet config: alias = " + theData.name);
								failed = true;
							}
						}
						else
						{
							Log.d(TAG, "ca cert changed for ethernet config: alias = " + theData.name + ", netif = " + ethernetIf);
							failed = true;
						}
					}
				// The userCaCert keys start false and may be set true below from the authority
				// state; none of these keys is written when this branch is skipped.
				taskState.put("userCaCertInstalled", false);
				taskState.put("userCaCertUninstalled", false);
				taskState.put("wifiCaCertInstalled", systemSelectable);
				taskState.put("wifiCaCertInstalledConfigs", installedConfigs);
				taskState.put("ethernetCaCertInstalledConfigs", installedEthernetConfigs);

				// apply wifi config
				if (configChanged)
					wifiManager.saveConfig();
			}

			// sync single
			failed |= !syncAuthorities(certificateAccess.getAuthorityIdsByDataId(certificateId));

			// update single
			var state = certificateAccess.getAuthorityState(authorityId);
			// With no state for authorityId this returns the result so far. Otherwise ordinal 1
			// sets userCaCertInstalled and ordinal 2 sets userCaCertUninstalled.
			if (state == null)
				return !failed;

			// store state
			switch (state.ordinal())
			{
				case 1:
				{
					taskState.put("userCaCertInstalled", true);
					break;
				}
				case 2:
				{
					taskState.put("userCaCertUninstalled", true);
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "sync ca certificate error", e);
			failed = true;
		}

		// done
		return !failed;
	}

	/**
	 * Loads each key store whose usage matches the given string and keeps those holding a CA
	 * certificate under their dataName, in findIdsByUsage order.
	 */
	@NonNull
	public final List<CertificateKeyStore> findCertificatesByAlias(@NonNull String alias)
	{
		return LongStream.of(certificateAccess.findIdsByUsage(alias))
				.mapToObj(id -> certificateAccess.getCertificateKeyStore(id))
				.filter(Objects::nonNull)
				.filter(a -> a.getCaCertificate(a.dataName) != null)
				.collect(Collectors.toList());
	}

	/**
	 * Installs one row's key pair according to its APP, VPN and EAP usages and reports whether
	 * every required step succeeded, writing details into taskState. Null or empty usages, or
	 * containsKey false for the row's name, count as success with nothing done. The user keystore
	 * and Wi-Fi keystore installs decide how each EAP-TLS configuration then names the key: by
	 * Wi-Fi keystore alias, by granted key pair alias, or by setting the key and certificates
	 * directly.
	 */
	public final boolean syncUserCertificates(@NonNull CertificateData theData, @NonNull CertificateKeyStore keyStore, @Nullable HashSet<String> usages, @NonNull JSONObject taskState)
	{
		if (usages == null)
			return true;
		var failed = false;
		try
		{
			if (usages.isEmpty())
				return true;
			var availableAlias = theData.name;
			if (!keyStore.containsKey(availableAlias))
				return true;

			// user certificate
			var privateKeySyncResult = keyStore.getPrivateKey(availableAlias);
			Certificate[] chain;
			var userAlias = "USER_" + availableAlias;
			// The chain comes from the USER_ entry that enrollScep writes, or else from a plain
			// key entry under the name; with neither it is null.
			if (keyStore.keystore.isKeyEntry(userAlias))
				chain = keyStore.keystore.getCertificateChain(userAlias);
			else if (keyStore.keystore.isKeyEntry(availableAlias))
				chain = keyStore.keystore.getCertificateChain(availableAlias);
			else
				chain = null;
			var certificate = (X509Certificate) keyStore.getUserCertificate(availableAlias);

			// name
			String userName = null;
			try
			{
				for (var cp : GenericConverters.splitDecodedList(certificate.getSubjectX500Principal().getName()))
				{
					if (cp.startsWith("CN=") && cp.length() > 3)
					{
						userName = cp.substring(3);
						break;
					}
				}
			}
			catch (Exception ignored)
			{
			}

			// install
			var userKeyPairInstalled = false;
			var userKeyPairGrantedToWifiAuth = false;
			var wifiKeyPairInstalled = false;
			// APP or VPN installs the pair into the user keystore, and a failure here marks the
			// sync failed.
			if (usages.contains("APP") || usages.contains("VPN"))
			{
				// install: user
				userKeyPairInstalled = deviceAdmin.installKeyPair(privateKeySyncResult, chain, availableAlias, 2);
				if (userKeyPairInstalled)
					Log.d(TAG, "install key pair to user keystore: alias = " + availableAlias);
				else
				{
					Log.e(TAG, "cannot install key pair to user keystore: alias = " + availableAlias);
					failed = true;
				}
			}
			if (usages.contains("EAP-WIFI") || usages.contains("EAP-ETHERNET") || usages.stream().filter(usage -> usage.startsWith("EAP-WIFI-")).findAny().isPresent())
			{
				// From SDK 31 the pair is put into the user keystore if it is not there yet, then
				// granted to Wi-Fi auth so configurations can name it by key pair alias. A failed
				// reinstall or grant is only logged.
				if (Build.VERSION.SDK_INT >= 31)
				{
					if (!userKeyPairInstalled)
					{
						// reinstall: user
						userKeyPairInstalled = deviceAdmin.installKeyPair(privateKeySyncResult, chain, availableAlias, 0);
						if (userKeyPairInstalled)
							Log.d(TAG, "install key pair to user keystore: alias = " + availableAlias);
						else
							Log.e(TAG, "cannot install key pair to user keystore: alias = " + availableAlias);
					}
					if (userKeyPairInstalled)
					{
						// grant key pair
						try
						{
							userKeyPairGrantedToWifiAuth = deviceAdmin.devicePolicyManager.grantKeyPairToWifiAuth(availableAlias);
						}
						catch (Exception ignored)
						{
						}
						if (userKeyPairGrantedToWifiAuth)
							Log.d(TAG, "grant key pair to wifi auth: alias = " + availableAlias);
						else
							Log.e(TAG, "cannot grant key pair to wifi auth: alias " + availableAlias);
					}
				}

				// install: system
				try
				{
					// The Wi-Fi keystore install is tried for any EAP usage and only logs a
					// warning on failure. Its result decides whether configurations can use
					// setClientCertificateAlias.
					wifiKeyPairInstalled = deviceAdmin.policyCompat.installWifiKeyPair(deviceAdmin.adminComponent, privateKeySyncResult, chain, availableAlias);
				}
				catch (Exception ignored)
				{
				}
				if (wifiKeyPairInstalled)
					Log.d(TAG, "install key pair to wifi keystore: alias = " + availableAlias);
				else
					Log.w(TAG, "cannot install key pair to wifi keystore: alias = " + availableAlias);
			}

			// sync system: wifi config
			var ssidGroup = HashMultimap.<String, WifiConfigurationCompat>create();
			var installedConfigs = new JSONArray();
			var installedEthernetConfigs = new JSONArray();
			var altWifiKeyPairConfigs = new JSONObject();
			var altEthernetKeyPairConfigs = new JSONObject();
			var configsLoaded = false;
			var configChanged = false;
			for (var usage : usages)
				if (usage.startsWith("EAP-WIFI-"))
				{
					// Strips the 9-character "EAP-WIFI-" prefix, so "EAP-WIFI-Office" gives SSID
					// "Office".
					var ssid = usage.substring(9);
					// If another row's key store comes first for this usage, the SSID is left to
					// it and recorded in altWifiKeyPairConfigs without counting as a failure.
					var altKeyStore = findKeyStoreByAlias(usage);
					if (altKeyStore != null && altKeyStore.id != keyStore.id)
					{
						// alt
						altWifiKeyPairConfigs.put(ssid, altKeyStore.dataName);
						Log.d(TAG, "found alt key pair for wifi config: alias = " + availableAlias + ", SSID = " + ssid + ", alt alias = " + altKeyStore.dataName);
						continue;
					}
					if (!configsLoaded)
					{
						for (var wifiConfiguration : wifiManager.getConfiguredNetworkList())
							ssidGroup.put(wifiConfiguration.getSsid(), wifiConfiguration);
						configsLoaded = true;
					}
					var installed = false;
					for (var config : ssidGroup.get(ssid))
					{
						try
						{
							WifiEnterpriseConfigCompat enterpriseConfig = null;
							var wifiEnterpriseConfig = config.wifiConfiguration.enterpriseConfig;
							if (wifiEnterpriseConfig != null)
								enterpriseConfig = new WifiEnterpriseConfigCompat(wifiEnterpriseConfig);
							var securityType = config.getSecurityType();
							// Only security types 3 or 9 using EAP-TLS are changed; anything else
							// throws into the catch and fails this configuration.
							if ((securityType != 3 && securityType != 9) || enterpriseConfig.wifiEnterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.TLS)
								throw new UnsupportedOperationException();
							// Tries the Wi-Fi keystore alias, then the granted key pair alias.
							// Only if neither is available or accepted is the key entry set
							// directly: with the whole chain from SDK 26, and with just the leaf
							// certificate before that.
							if (!(wifiKeyPairInstalled && enterpriseConfig.setClientCertificateAlias(availableAlias))
									&& !(userKeyPairGrantedToWifiAuth && enterpriseConfig.setClientKeyPairAlias(availableAlias)))
							{
								if (Build.VERSION.SDK_INT >= 26)
									enterpriseConfig.setClientKeyEntry(privateKeySyncResult, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
								else
								{
									enterpriseConfig.wifiEnterpriseConfig.setClientKeyEntry(privateKeySyncResult, certificate);
									enterpriseConfig.refreshClientKeyEntry();
								}
							}
							enterpriseConfig.applyChanges();
							// As for CA certificates, a configuration counts only with a network
							// id and a successful tryConnectNetwork, and each SSID is recorded
							// once.
							if (config.wifiConfiguration.networkId >= 0 && wifiManager.tryConnectNetwork(config))
							{
								if (!installed)
								{
									installedConfigs.put(ssid);
									installed = true;
								}
								configChanged = true;
								Log.d(TAG, "install key pair to wifi config: alias = " + availableAlias + ", SSID = " + config.getSsid());
								continue;
							}
						}
						catch (Exception ignored)
						{
						}
						Log.e(TAG, "cannot install key pair to wifi config: alias = " + availableAlias + ", SSID = " + config.getSsid());
						failed = true;
					}
					if (!installed)
						failed = true;
				}
				else if (usage.equals("EAP-ETHERNET"))
				{
					var ethernetIf = ethernetManager.getDefaultInterface();
					var altKeyStore = findKeyStoreByAlias(usage);
					// Ethernet follows the same alternate-key-store and EAP-TLS rules on the
					// default interface, but accepts only security type 3 and writes the
					// configuration back instead of connecting.
					if (altKeyStore != null && altKeyStore.id != keyStore.id)
					{
						// alt
						altEthernetKeyPairConfigs.put(ethernetIf, altKeyStore.dataName);
						Log.d(TAG, "found alt key pair for ethernet config: alias = " + availableAlias + ", netif = " + ethernetIf + ", alt alias = " + altKeyStore.dataName);
						continue;
					}
					var config = ethernetManager.getConfiguration(ethernetManager.getDefaultInterface());
					var enterpriseConfig = config.enterpriseConfig;
					try
					{
						if (config.getSecurityType() != 3 || enterpriseConfig.wifiEnterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.TLS)
							throw new UnsupportedOperationException();
						if (!(wifiKeyPairInstalled && enterpriseConfig.setClientCertificateAlias(availableAlias))
								&& !(userKeyPairGrantedToWifiAuth && enterpriseConfig.setClientKeyPairAlias(availableAlias)))
						{
							if (Build.VERSION.SDK_INT >= 26)
								enterpriseConfig.setClientKeyEntry(privateKeySyncResult, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
							else
							{
								enterpriseConfig.wifiEnterpriseConfig.setClientKeyEntry(privateKeySyncResult, certificate);
								enterpriseConfig.refreshClientKeyEntry();
							}
						}
						enterpriseConfig.applyChanges();
						ethernetManager.setConfiguration(ethernetManager.getDefaultInterface(), config);
						installedEthernetConfigs.put(ethernetIf);
						Log.d(TAG, "install key pair to ethernet config: alias = " + availableAlias);
					}
					catch (Exception e)
					{
						Log.e(TAG, "cannot install key pair to ethernet config: alias = " + availableAlias);
						failed = true;
					}
				}
			taskState.put("userKeyPairInstalled", userKeyPairInstalled);
			taskState.put("userKeyPairGrantedToWifiAuth", userKeyPairGrantedToWifiAuth);
			taskState.put("wifiKeyPairInstalled", wifiKeyPairInstalled);
			taskState.put("wifiKeyPairInstalledConfigs", installedConfigs);
			taskState.put("ethernetKeyPairInstalledConfigs", installedEthernetConfigs);
			taskState.put("altWifiKeyPairConfigs", altWifiKeyPairConfigs);
			taskState.put("altEthernetKeyPairConfigs", altEthernetKeyPairConfigs);

			// apply wifi config
			if (configChanged)
				wifiManager.saveConfig();
		}
		catch (Exception e)
		{
			Log.e(TAG, "sync user certificate error", e);
			return false;
		}

		// done
		return !failed;
	}

	/**
	 * Returns the first key store, in findIdsByUsage order, that has this usage and containsKey
	 * true for its dataName, or null. reduce keeps the first non-null one but still loads every
	 * candidate.
	 */
	@Nullable
	public final CertificateKeyStore findKeyStoreByAlias(@NonNull String alias)
	{
		return LongStream.of(certificateAccess.findIdsByUsage(alias))
				.mapToObj(id -> certificateAccess.getCertificateKeyStore(id))
				.filter(Objects::nonNull)
				.filter(a -> a.containsKey(a.dataName))
				.reduce(null, (first, next) -> first != null ? first : next);
	}

	/**
	 * Wakes the worker from its one-minute wait. The flag is set under the same monitor the worker
	 * waits on, so a call made while the worker is processing a task is not lost; the next wait is
	 * skipped instead.
	 */
	public static void notifyWorker(@NonNull CertificateManagerService thiz)
	{
		synchronized (thiz.worker)
		{
			thiz.workerNotified = true;
			thiz.worker.notify();
		}
	}

	/**
	 * Restores a pending SCEP transaction from the base64, Java-serialized text that enrollScep
	 * stores in taskDetails. Fields are read in the exact order they were written. A different
	 * order or a changed class fails with ClassCastException or ClassNotFoundException, which
	 * reaches processTask as a task error.
	 */
	public static class ScepTransactionData
	{
		public final TransactionId transactionId;

		public final URL url;

		public final String digestAlgorithm;

		public final String fingerprint;

		public final String expectedFingerprint;

		public final X509Certificate certificate;

		public final PrivateKey privateKey;

		public final String profile;

		public ScepTransactionData(String scepTransactionData) throws IOException, ClassNotFoundException
		{
			// Base64.decode throws IllegalArgumentException on malformed text, and the object
			// stream is closed in finally whether or not reading succeeds.
			var base64 = Base64.decode(scepTransactionData, Base64.DEFAULT);
			var byteStream = new ByteArrayInputStream(base64);
			var objectStream = new ObjectInputStream(byteStream);
			try
			{
				transactionId = (TransactionId) objectStream.readObject();
				url = (URL) objectStream.readObject();
				certificate = (X509Certificate) objectStream.readObject();
				privateKey = (PrivateKey) objectStream.readObject();
				profile = (String) objectStream.readObject();
				digestAlgorithm = (String) objectStream.readObject();
				fingerprint = (String) objectStream.readObject();
				expectedFingerprint = (String) objectStream.readObject();
			}
			finally
			{
				objectStream.close();
			}
		}
	}
}
