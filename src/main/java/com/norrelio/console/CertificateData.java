/*
 * Holds one certificate configuration record and converts it to and from JSON. updateFromJson
 * merges an incoming object group by group into the request, key and provider columns, renewal
 * days and usages. When any value really changes, it updates lastModifyTime and clears the lowest
 * bit of flags. toJson writes the same fields back, plus a details object of timestamps, key store
 * entries, and task and sync state. The column groups compare by value, so a merge can tell a real
 * change from a repeat.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.TimeZone;
import java.util.Objects;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateData
{
	/**
	 * Used in toJson to look up key store entries; it is 0 when the record is built from JSON.
	 */
	public final long rowId;
	
	@NonNull
	public final String name;
	
	@SuppressWarnings("NullableProblems")
	@NonNull
	public CertificateState state;
	public final Date firstInstallTime;
	public Date lastModifyTime;	// when JSON, RequestColumns, KeyColumns, ProviderColumns, renewalDays, usages was modified
	public Date lastSyncTime;
	
	public RequestColumns request;
	public KeyColumns key;
	public ProviderColumns provider;
	
	public Float renewalDays;
	public HashSet<String> usages;
	
	@Nullable
	public JSONObject taskDetails;
	@Nullable
	public JSONObject taskState;
	@Nullable
	public JSONObject syncDetails;		// JSON of last sync operation
	
	@Nullable
	public Long refreshTime;
	
	/**
	 * The lowest bit marks that the current settings have been synced; updateFromJson clears it on
	 * any change, and toJson reports it as syncCompleted.
	 */
	public int flags;
	public long updateStamp;

	public interface Predicate
	{
		boolean matches(CertificateData data);
	}

	public static class RequestColumns
	{
		public String subject;
		public String signatureAlgorithm;
		
		/**
		 * A null argument counts as equal when both fields are null, so an empty group matches an
		 * absent one; otherwise the fields are compared one by one through isSameAs.
		 */
		@Override
		public final boolean equals(@Nullable Object o)
		{
			return o == null ? subject == null && signatureAlgorithm == null :
					o instanceof RequestColumns && isSameAs((RequestColumns) o);
		}

		public final boolean isSameAs(@Nullable RequestColumns rcs)
		{
			return rcs == null ? subject == null && signatureAlgorithm == null :
					Objects.equals(subject, rcs.subject) && Objects.equals(signatureAlgorithm, rcs.signatureAlgorithm);
		}
	}

	public static class KeyColumns
	{
		public String algorithm;
		public Integer size;
		
		@Override
		public final boolean equals(@Nullable Object o)
		{
			return o == null ? algorithm == null && size == null : o instanceof KeyColumns && isSameAs((KeyColumns) o);
		}

		public final boolean isSameAs(@Nullable KeyColumns kcs)
		{
			return kcs == null ? algorithm == null && size == null :
					Objects.equals(algorithm, kcs.algorithm) && Objects.equals(size, kcs.size);
		}
	}

	public static class ProviderColumns
	{
		public String type;
		public String url;
		public String profile;
		public String fingerprint;
		public String fingerprintAlgorithm;

		/**
		 * As in the other groups, null matches only when all five fields are null.
		 */
		@Override
		public final boolean equals(@Nullable Object o)
		{
			return o == null ? type == null && url == null && profile == null && fingerprint == null && fingerprintAlgorithm == null :
					o instanceof ProviderColumns && isSameAs((ProviderColumns) o);
		}

		public final boolean isSameAs(@Nullable ProviderColumns pcs)
		{
			return pcs == null ? type == null && url == null && profile == null && fingerprint == null && fingerprintAlgorithm == null :
					Objects.equals(type, pcs.type) &&
					Objects.equals(url, pcs.url) &&
					Objects.equals(profile, pcs.profile) &&
					Objects.equals(fingerprint, pcs.fingerprint) &&
					Objects.equals(fingerprintAlgorithm, pcs.fingerprintAlgorithm);
		}
	}

	public CertificateData(long id, @NonNull String name, Date firstInstallTime)
	{
		this.rowId = id;
		this.name = name;
		// New records always start in RESET, whatever times they carry.
		state = CertificateState.RESET;
		this.firstInstallTime = firstInstallTime;
	}

	public enum CertificateState
	{
		RESET,
		ENROLLING,
		ERROR,
		ENROLLED,
		RENEWING,
		SYNCING,
		EXPIRED,
		CANCELING,
		DELETING
	}

	public final JSONObject toJson(CertificateAccess certificateAccess)
	{
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state;
		// rendering in UTC makes the literal Z suffix accurate.
		DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			JSONObject json = new JSONObject();
			json.put("name", name);
			if (request != null)
			{
				json.put("request", new JSONObject().
								putOpt("subject", request.subject).
								putOpt("signatureAlgorithm", request.signatureAlgorithm));
			}
			if (key != null)
			{
				json.put("key", new JSONObject().
								putOpt("algorithm", key.algorithm).
								putOpt("size", key.size));
			}
			if (provider != null)
			{
				json.put("provider", new JSONObject().
								putOpt("type", provider.type).
								putOpt("url", provider.url).
								putOpt("profile", provider.profile).
								putOpt("fingerprint", provider.fingerprint).
								putOpt("fingerprintAlgorithm", provider.fingerprintAlgorithm));
			}
			// putOpt skips a null value, so the key is left out rather than written as null.
			json.putOpt("renewalDaysBeforeExpiration", renewalDays);
			if (usages != null)
			{
				json.put("usages", new JSONArray(usages));
			}
			
			if (state != null)
			{
				json.put("state", state.name());
			}

			JSONObject details = new JSONObject();
			json.put("details", details);
			
			if (firstInstallTime != null)
			{
				details.putOpt("firstInstallTime", iso.format(firstInstallTime));
			}
			if (lastModifyTime != null)
			{
				details.putOpt("lastModifyTime", iso.format(lastModifyTime));
			}
			if (lastSyncTime != null)
			{
				details.putOpt("lastSyncTime", iso.format(lastSyncTime));
			}
			
			if (certificateAccess != null)
			{
				JSONArray certs = new JSONArray();
				details.put("keystore", certs);

				CertificateKeyStore.Info[] infos = certificateAccess.getKeyStoreInfos(rowId);
				int nr = 0;
				for (CertificateKeyStore.Info info : infos)
				{
					JSONObject certObj = info.toJson();
					// The first entry returned is labelled IN_USE and every later one REPLACED, so
					// the order from getKeyStoreInfos decides which certificate counts as current.
					certObj.put("status", nr++ == 0 ? "IN_USE" : "REPLACED");
					certs.put(certObj);
				}
			}
			// A stored taskState wins; otherwise the details member of taskDetails is shown, or an
			// empty object when taskDetails lacks one.
			if (taskState != null)
			{
				details.putOpt("taskState", taskState);
			}
			else if (taskDetails != null)
			{
				if (taskDetails.has("details"))
				{
					details.putOpt("taskState", taskDetails.opt("details"));
				}
				else
				{
					details.putOpt("taskState", new JSONObject());
				}
			}
			if (syncDetails != null)
			{
				details.putOpt("lastSyncState", syncDetails);
				// Written only together with a sync result, and read from the lowest bit of flags.
				details.putOpt("syncCompleted", (flags & 1) != 0);
			}
			return json;
		}
		catch (JSONException e)
		{
			// A JSON error gives null instead of a partial object, so callers must check the
			// result.
			return null;
		}
	}

	public static String asString(Object o)
	{
		// Values that are not strings, such as numbers or nested objects, become null; for
		// example, a subject of 5 reads as null.
		return o instanceof String ? (String) o : null;
	}

	public static boolean isReservedName(String s)
	{
		// Null, empty and names with the adapi: prefix all count as reserved.
		return s == null || s.isEmpty() || s.startsWith("adapi:");
	}

	public final void updateFromJson(@Nullable JSONObject json, @Nullable Date lastUpdate)
	{
		// Set when any group differs from what is stored; it drives both the timestamp and the
		// sync-flag reset below.
		boolean updateTime = false;

		if (json != null)
		{
			// A missing group leaves the stored one untouched, but a present group replaces it
			// whole, so any field left out of it becomes null.
			JSONObject jr = json.optJSONObject("request");
			if (jr != null)
			{
				RequestColumns rcs = new RequestColumns();
				rcs.subject = asString(jr.opt("subject"));
				rcs.signatureAlgorithm = asString(jr.opt("signatureAlgorithm"));
				if (!rcs.isSameAs(request))
				{
					updateTime = true;
					request = rcs;
				}
			}
			JSONObject jk = json.optJSONObject("key");
			if (jk != null)
			{
				KeyColumns kcs = new KeyColumns();
				kcs.algorithm = asString(jk.opt("algorithm"));
				Object o = jk.opt("size");
				// Any JSON number is truncated to int, so 2048.7 becomes 2048; a size given as a
				// string becomes null.
				kcs.size = o instanceof Number ? ((Number) o).intValue() : null;
				if (!kcs.isSameAs(key))
				{
					updateTime = true;
					key = kcs;
				}
			}
			JSONObject jp = json.optJSONObject("provider");
			if (jp != null)
			{
				ProviderColumns pcs = new ProviderColumns();
				pcs.type = asString(jp.opt("type"));
				pcs.url = asString(jp.opt("url"));
				pcs.profile = asString(jp.opt("profile"));
				pcs.fingerprint = asString(jp.opt("fingerprint"));
				pcs.fingerprintAlgorithm = asString(jp.opt("fingerprintAlgorithm"));
				if (!pcs.isSameAs(provider))
				{
					updateTime = true;
					provider = pcs;
				}
			}
			Object o = json.opt("renewalDaysBeforeExpiration");
			// An absent or non-numeric value keeps the old renewalDays, so this field can be
			// changed here but never cleared.
			Float f = o instanceof Number ? ((Number) o).floatValue() : null;
			if (f != null)
			{
				if (!f.equals(renewalDays))
				{
					updateTime = true;
					renewalDays = f;
				}
			}
			JSONArray ja = json.optJSONArray("usages");
			if (ja != null)
			{
				// Non-string entries are dropped and duplicates collapse, so ["a","a",3] gives
				// {a}; set equality ignores order.
				HashSet<String> next = new HashSet<>();
				for (int i = 0; i < ja.length(); i++)
				{
					String s = asString(ja.opt(i));
					if (s != null)
					{
						next.add(s);
					}
				}

				if (!next.equals(usages))
				{
					usages = next;
					updateTime = true;
				}
			}
		}
		// A record that has never had a modify time is also stamped, even when nothing changed;
		// lastUpdate is preferred over the current time.
		if (updateTime || lastModifyTime == null)
		{
			lastModifyTime = lastUpdate != null ? lastUpdate : new Date();
		}
		if (updateTime)
		{
			// changed settings are no longer synced
			flags &= ~1;
		}
	}

	public CertificateData(@NonNull JSONObject json)
	{
		// Uses rowId 0 and the current time as install time; passing firstInstallTime as
		// lastUpdate makes lastModifyTime equal to it.
		this(0, asString(json.opt("name")), new Date());

		updateFromJson(json, firstInstallTime);
	}
}
