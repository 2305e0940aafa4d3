/*
 * Declares the database operations on certificate records, their authorities and their key stores,
 * leaving all but two abstract for an implementing class. findIdsByUsage is concrete and runs its
 * query on the database held by CertificateAccess_Impl, so it works only on that subclass.
 * asString is a static helper that narrows an arbitrary object to a String.
 */
package com.norrelio.console;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.Date;

import org.json.JSONObject;

public abstract class CertificateAccess {

    public final long[] findIdsByUsage(String usage) {
        // Encodes the usage and escapes glob wildcards before matching it against the comma-separated list.
        String encodedUsage = Uri.encode(usage);
        // Wraps each *, ? or [ in brackets so GLOB treats it literally; for example, a*b becomes
        // a[*]b and no longer matches axxb.
        String globUsage = encodedUsage.replaceAll("([*?\\[])", "[$1]");
        // The cast throws ClassCastException for any subclass other than CertificateAccess_Impl,
        // whose __db this method needs.
        CertificateAccess_Impl impl = (CertificateAccess_Impl) this;
        // The first placeholder receives the encoded value and the other three its glob-escaped form, one for each match position.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id FROM CertificateData WHERE usages = ? OR usages GLOB ? || ',*' OR usages GLOB '*,' || ? || ',*' OR usages GLOB '*,' || ?", 4);
        if (encodedUsage == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, encodedUsage);
        }
        if (encodedUsage == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, globUsage);
        }
        if (encodedUsage == null) {
            query.bindNull(3);
        } else {
            query.bindString(3, globUsage);
        }
        if (encodedUsage == null) {
            query.bindNull(4);
        } else {
            query.bindString(4, globUsage);
        }
        RoomDatabase database = impl.__db;
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(query, null);
        long[] ids;
        try {
            // The array is sized from the row count before filling and is filled in cursor order;
            // no matches gives an empty array.
            ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i] = cursor.getLong(0);
                i++;
            }
        } finally {
            // The cursor is closed and the pooled query released even if reading fails.
            cursor.close();
            query.release();
        }
        return ids;
    }

    public static String asString(Object obj) {
        // Returns the object only when it is a String; null and every other type yield null.
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    public abstract CertificateData[] getAllCertificates();

    public abstract int deleteAuthorities(long... authorityIds);

    public abstract int deleteByName(String name);

    public abstract int deleteKeyStores(long... storeIds);

    public abstract long[] insertKeyStores(CertificateKeyStore... records);

    public abstract int updateKeyStoreAuthority(long storeId, long authorityId);

    public abstract CertificateData[] getOutdatedCertificates();

    public abstract long[] getDetachedKeyStoreIds();

    public abstract CertificateKeyStore.Info[] getKeyStoreInfos(long dataId);

    public abstract CertificateAuthority getAuthority(long authorityId);

    public abstract CertificateAuthority.AuthorityState getAuthorityState(long authorityId);

    public abstract long[] getAuthorityIdsByDataId(long dataId);

    public abstract long[] getAuthorityIdsByKeyStoreIds(long... storeIds);

    public abstract long[] getKeyStoreFlags(long authorityId);

    public abstract CertificateKeyStore getCertificateKeyStore(long dataId);

    public abstract CertificateKeyStore.Info getCertificateKeyStoreInfo(long dataId);

    public abstract int updateRefreshTimes(long refreshTime);

    public abstract int updateAuthorityState(long authorityId, CertificateAuthority.AuthorityState state);

    public abstract int resetKeyStoreFlags(long dataId);

    public abstract int updateKeyStoreFlags(long storeId, long flags);

    public abstract int clearFlag(long id);

    public abstract int updateCertificateValidity(long id, Date lastModifyTime, Date lastSyncTime, JSONObject syncDetails, boolean validity);

    public abstract int updateTaskState(long id, long taskId, JSONObject taskState, JSONObject taskDetails, CertificateData.CertificateState state, Long refreshTime);
}
