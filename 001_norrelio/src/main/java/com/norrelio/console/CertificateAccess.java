package com.norrelio.console;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.Date;

import org.json.JSONObject;

public abstract class CertificateAccess {
    public abstract CertificateAuthority getAuthority(long id);

    public abstract long[] insertKeyStores(CertificateKeyStore... keyStores);

    /**
     * Matches usage as a whole element of the comma-separated usages column: the full value, or
     * the first, middle or last element. For example, "a" matches "a", "a,b", "b,a,c" and "b,a",
     * but not "ab".
     */
    public final long[] findIdsByUsage(String usage) {
        // Encodes the usage and escapes glob wildcards before matching it against the comma-separated list.
        String encodedUsage = Uri.encode(usage).replaceAll("([*?\\[\\]])", "\\\\$1");
        CertificateAccess_Impl impl = (CertificateAccess_Impl) this;
        // All four placeholders receive the same encoded value, one for each match position.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id FROM CertificateData WHERE usages = ? OR usages GLOB ? || ',*' OR usages GLOB '*,' || ? || ',*' OR usages GLOB '*,' || ?", 4);
        if (encodedUsage == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, encodedUsage);
        }
        if (encodedUsage == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, encodedUsage);
        }
        if (encodedUsage == null) {
            query.bindNull(3);
        } else {
            query.bindString(3, encodedUsage);
        }
        if (encodedUsage == null) {
            query.bindNull(4);
        } else {
            query.bindString(4, encodedUsage);
        }
        RoomDatabase database = impl.database;
        // Room rejects this blocking query if it is called from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(query, null);
        long[] ids;
        try {
            // The array is sized to the row count and filled in cursor order. No matches give an
            // empty array.
            ids = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i] = cursor.getLong(0);
                i++;
            }
        } finally {
            // The cursor is closed and the query released even if reading a row throws.
            cursor.close();
            query.release();
        }
        return ids;
    }

    /**
     * Returns null for any non-String value, including null.
     */
    public static String asString(Object obj) {
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    public abstract int deleteCertificates(long... ids);

    public abstract int deleteByName(String name);

    public abstract int deleteKeyStores(long... ids);

    public abstract int setIssuer(long id, long issuerId);

    public abstract CertificateData[] getAllCertificates();

    public abstract long[] getAllIds();

    public abstract CertificateKeyStore.Info[] getKeyStoreInfos(long id);

    public abstract CertificateAuthority.AuthorityState getAuthorityState(long id);

    public abstract long[] findIdsByParent(long parentId);

    public abstract long[] findIdsByParents(long... parentIds);

    public abstract long[] findIdsByKeyStore(long keyStoreId);

    public abstract CertificateKeyStore getKeyStore(long id);

    public abstract CertificateKeyStore.Info getKeyStoreInfo(long id);

    public abstract int deleteCertificate(long id);

    public abstract int updateAuthorityState(long id, CertificateAuthority.AuthorityState state);

    public abstract int deleteKeyStore(long id);

    public abstract int setKeyStore(long id, long keyStoreId);

    public abstract int updateValidity(long id, Date notBefore, Date notAfter, JSONObject details, boolean enabled);

    public abstract int updateCertificate(long id, long keyStoreId, JSONObject details, JSONObject extras, CertificateData.CertificateState state, Long expiry);
}
