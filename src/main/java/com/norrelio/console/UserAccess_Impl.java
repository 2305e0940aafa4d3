/*
 * Reads and writes user rows through Room. Lookups turn UserData and UserSummary cursor rows into
 * objects. Each write acquires a pooled or shared statement, binds its arguments by position, runs
 * it between beginTransaction and endTransaction, then releases the statement. The static helpers
 * take the DAO as an argument and add a JSON layer: getUserSummaries lists names, updateFromJson
 * finds a user through getUserByName, merges the JSON in and writes the row back through the
 * update adapter, and deleteFromJson removes rows by name. getUserIdByName, getUserCount,
 * countUsersSince and countRecords each run an UPDATE from a nested statement class and return the
 * changed-row count, so their bind order must match the placeholders in that class's SQL.
 */
package com.norrelio.console;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room-backed UserAccess for UserData and UserSummary rows. Every write runs between beginTransaction and
 * endTransaction. setTransactionSuccessful is reached only when the statement returned without throwing.
 */
public final class UserAccess_Impl extends UserAccess {
    /**
     * The one database that every adapter and statement below is built on; all transactions in
     * this class begin and end on it.
     */
    public final UserDatabase_Impl __db;
    /**
     * Writes UserData rows with INSERT OR REPLACE; addUsers is its only caller here.
     */
    public final EntityInsertionAdapter<UserData> __insertionAdapterOfUserData;
    /**
     * Rewrites every column of an existing UserData row matched by id; updateFromJson is its only
     * caller here.
     */
    public final EntityDeletionOrUpdateAdapter<UserData> __updateAdapterOfUserData;
    /**
     * Each of the five shared statements holds one fixed SQL string. acquire hands out its
     * compiled statement, and release must follow on every path so the next caller can reuse it.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteByName;
    public final SharedSQLiteStatement __preparedStmtOfEnableFlags;
    public final SharedSQLiteStatement __preparedStmtOfDisableFlags;
    public final SharedSQLiteStatement __preparedStmtOfLastCheckTime;
    public final SharedSQLiteStatement __preparedStmtOfUpdateCounter;
    /**
     * Builds each adapter and statement against the same database passed in, so they all share its
     * connection and transaction state.
     */
    public UserAccess_Impl(UserDatabase_Impl __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserData = new UserDataInsertAdapter(__db);
        this.__updateAdapterOfUserData = new UserDataUpdateAdapter(__db);
        this.__preparedStmtOfDeleteByName = new DeleteByNameStatement(__db);
        this.__preparedStmtOfEnableFlags = new EnableFlagsStatement(__db);
        this.__preparedStmtOfDisableFlags = new DisableFlagsStatement(__db);
        this.__preparedStmtOfLastCheckTime = new LastCheckTimeStatement(__db);
        this.__preparedStmtOfUpdateCounter = new UpdateCounterStatement(__db);
    }

    /**
     * Returns one JSON object per UserSummary row, ordered by name ignoring ASCII case, so "bob",
     * "Alice" and "carol" come back as Alice, bob, carol. The cursor is read fully into an array
     * and closed in finally before any JSON is built, so the query resources are freed even when
     * reading throws.
     */
    public static JSONArray getUserSummaries(UserAccess_Impl impl) {
        final JSONArray array = new JSONArray();
        final String _sql = "SELECT * FROM UserSummary ORDER BY name COLLATE NOCASE ASC";
        // Zero bind arguments because the SQL has no placeholders; the pooled query is returned to
        // the pool in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final RoomDatabase db = impl.__db;
        // Room rejects this blocking query when it is made from inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = db.query(_statement, null);
        final UserSummary[] _result;
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            // The array is sized from getCount, so each moveToNext fills the next slot; with no
            // rows the array is empty and an empty JSONArray is returned.
            _result = new UserSummary[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpName;
                // A NULL name column is carried into the summary as a Java null.
                if (_cursor.isNull(_cursorIndexOfUserName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfUserName);
                }
                final UserSummary _item;
                _item = new UserSummary(_tmpName);
                _result[_index] = _item;
                _index ++;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        for (int index = 0; index < _result.length; index++) {
            final UserSummary summary = _result[index];
            if (summary != null) {
                JSONObject object;
                try {
                    object = new JSONObject();
                    // org.json removes the key when put receives a null value, so a summary with a
                    // null name becomes an empty object {}.
                    object.put("name", summary.name);
                } catch (JSONException e) {
                    object = null;
                }
                array.put(object);
            }
        }
        return array;
    }

    /**
     * Looks up the user named by the JSON "name" string, applies the JSON to that user and writes
     * the whole row back. It returns the user's toJson only when exactly one row was updated, and
     * null otherwise. A missing or non-string name, such as {"name": 42}, or a name with no stored
     * user, returns null without writing anything.
     */
    public static JSONObject updateFromJson(UserAccess_Impl impl, final JSONObject json) {
        String name = null;
        JSONObject result = null;
        // opt returns null for a missing key, and the instanceof check rejects null,
        // JSONObject.NULL and non-string values alike.
        final Object _tmp = json.opt("name");
        if (_tmp instanceof String) {
            name = (String)_tmp;
        }
        if (name != null) {
            // The lookup is its own query and runs before the write transaction below begins, so
            // reading and updating are separate steps.
            final UserData user = impl.getUserByName(name);
            if (user != null) {
                // The merge only changes the in-memory object; nothing is stored until the update
                // adapter runs.
                user.updateFromJson(json);
                final UserData[] users = {user};
                final RoomDatabase db = impl.__db;
                db.assertNotSuspendingTransaction();
                db.beginTransaction();
                int _total;
                try {
                    // handleMultiple binds each user into UPDATE ... WHERE id = ? and sums the
                    // changed rows. With this single user the total is 1 when the id still exists
                    // and 0 when no row has it.
                    _total = impl.__updateAdapterOfUserData.handleMultiple(users);
                    // Reached only when handleMultiple returned normally; if it threw,
                    // endTransaction rolls back and the exception leaves the method before the
                    // _total check.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // The follow-up calls run only after the transaction has committed and only when a
                // row actually changed.
                if (_total == 1) {
                    // When primaryHolder is null the password sync is skipped, but the JSON is
                    // still built, passed to syncAdminAuth and returned.
                    final ActiveEventsOp holder = impl.primaryHolder;
                    if (holder != null) {
                        ((UserManagerService) holder.service).syncPassword(user);
                    }
                    result = user.toJson();
                    // syncAdminAuth receives the same JSONObject that is returned, so any change
                    // it makes to result reaches the caller.
                    impl.syncAdminAuth(result);
                }
            }
        }
        return result;
    }

    /**
     * Deletes every UserData row whose name equals the JSON "name" string; a missing or non-string
     * name does nothing. The number of deleted rows is not reported.
     */
    public static void deleteFromJson(UserAccess_Impl impl, final JSONObject json) {
        String name = null;
        final Object _tmp = json.opt("name");
        if (_tmp instanceof String) {
            name = (String)_tmp;
        }
        if (name != null) {
            final RoomDatabase db = impl.__db;
            db.assertNotSuspendingTransaction();
            final SharedSQLiteStatement _preparedStmt = impl.__preparedStmtOfDeleteByName;
            final SupportSQLiteStatement _stmt = _preparedStmt.acquire();
            // The name is bound before the transaction starts. The outer finally releases the
            // shared statement whether the delete commits or throws.
            _stmt.bindString(1, name);
            try {
                db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                _preparedStmt.release(_stmt);
            }
        }
    }

    // Sets flag bit 1 on the named user and returns the number of changed rows.
    @Override
    public final int getUserIdByName(final String userName) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfEnableFlags.acquire();
        // Argument 1 is the mask ORed into auth_flags, so flags 4 become 5 and 5 stay 5. A NULL
        // auth_flags stays NULL, because SQL bit operations on NULL yield NULL.
        _stmt.bindLong(1, 1);
        // A null userName binds NULL, and name = NULL is never true in SQL, so no row matches and
        // the result is 0.
        if (userName == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, userName);
        }
        try {
            __db.beginTransaction();
            try {
                // The count includes rows that already had the bit set, because SQLite counts
                // every row the UPDATE matched, not only rows whose value changed.
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            // release runs after endTransaction, so the shared statement is returned for reuse on
            // commit and on rollback alike.
            __preparedStmtOfEnableFlags.release(_stmt);
        }
    }

    // Clears flag bit 1 on the admin account and returns the number of changed rows.
    @Override
    public final int getUserCount() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDisableFlags.acquire();
        // Mask 1 is cleared through &~, so flags 5 become 4 and 4 stay 4.
        _stmt.bindLong(1, 1);
        // The target name is always "admin"; if several rows carry that name, each one is changed
        // and counted.
        _stmt.bindString(2, "admin");
        try {
            __db.beginTransaction();
            try {
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDisableFlags.release(_stmt);
        }
    }

    /**
     * All users go through one write between beginTransaction and endTransaction. setTransactionSuccessful is reached only if no
     * insert threw.
     */
    @Override
    public final long[] addUsers(final UserData... users) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns one row id per input user, in input order. Under INSERT OR REPLACE, a row
            // that conflicts on a unique constraint is deleted and the new one inserted instead of
            // the call failing. An empty argument list inserts nothing and yields a zero-length
            // array.
            final long[] _result = __insertionAdapterOfUserData.insertAndReturnIdsArray(users);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Stores the given time as the admin account's last check time.
    @Override
    public final int countUsersSince(final Date date) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfLastCheckTime.acquire();
        final Long _tmp;
        // The Date goes through GenericConverters; a null result binds NULL and clears the stored
        // time.
        _tmp = GenericConverters.dateToEpochMillis(date);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindLong(1, _tmp);
        }
        // Only rows named "admin" are updated, and the return value is how many matched.
        _stmt.bindString(2, "admin");
        try {
            __db.beginTransaction();
            try {
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfLastCheckTime.release(_stmt);
        }
    }

    /**
     * Writes the counter, expiration, failed-attempt, lockout and last-check columns of the row
     * with the given userId, but only while its stored auth_sequenceId equals sequenceId. It
     * returns the number of matched rows, which is 0 when the id is missing or the sequence id
     * differs. auth_sequenceId itself is not changed here, so a caller holding an outdated
     * sequenceId gets 0 and nothing is written.
     */
    @Override
    public final int countRecords(final long userId, final long sequenceId, final Long counter,
            final Date expirationTime, final int failedPasswordAttempts,
            final Date lockoutBefore, final Date lastCheckTime) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCounter.acquire();
        // Positions 1 to 5 follow the order of the SET list, and 6 and 7 follow the WHERE clause;
        // reordering the SQL requires reordering these binds.
        int _argIndex = 1;
        // A null counter stores NULL in auth_counter rather than a number.
        if (counter == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, counter);
        }
        _argIndex = 2;
        final Long _tmp;
        _tmp = GenericConverters.dateToEpochMillis(expirationTime);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 3;
        // failedPasswordAttempts is a primitive int, so it is always bound as a number and never
        // as NULL.
        _stmt.bindLong(_argIndex, failedPasswordAttempts);
        _argIndex = 4;
        final Long _tmp_1;
        _tmp_1 = GenericConverters.dateToEpochMillis(lockoutBefore);
        if (_tmp_1 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp_1);
        }
        _argIndex = 5;
        final Long _tmp_2;
        _tmp_2 = GenericConverters.dateToEpochMillis(lastCheckTime);
        if (_tmp_2 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp_2);
        }
        _argIndex = 6;
        // userId and sequenceId are primitives, so the WHERE clause always compares against
        // concrete numbers.
        _stmt.bindLong(_argIndex, userId);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, sequenceId);
        try {
            __db.beginTransaction();
            try {
                final int _result = _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateCounter.release(_stmt);
        }
    }

    /**
     * Returns the first UserData row whose name equals username under SQL =, or null when none
     * does. A null username binds NULL and matches nothing. Columns are located by name, so
     * getColumnIndexOrThrow throws if the table lacks any expected column.
     */
    @Override
    public final UserData getUserByName(final String username) {
        final String _sql = "SELECT * FROM UserData WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (username == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, username);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = __db.query(_statement, null);
        try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAuthColumnsSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_sequenceId");
            final int _cursorIndexOfAuthColumnsType = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_type");
            final int _cursorIndexOfAuthColumnsSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_secret");
            final int _cursorIndexOfAuthColumnsResetSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_resetSecret");
            final int _cursorIndexOfAuthColumnsSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_salt");
            final int _cursorIndexOfAuthColumnsQrcode = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_qrcode");
            final int _cursorIndexOfAuthColumnsIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_issuer");
            final int _cursorIndexOfAuthColumnsAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_algorithm");
            final int _cursorIndexOfAuthColumnsDigits = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_digits");
            final int _cursorIndexOfAuthColumnsCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_counter");
            final int _cursorIndexOfAuthColumnsPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_period");
            final int _cursorIndexOfAuthColumnsTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_ttl");
            final int _cursorIndexOfAuthColumnsLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_label");
            final int _cursorIndexOfAuthColumnsTrials = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_trials");
            final int _cursorIndexOfAuthColumnsExpirationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_expirationTime");
            final int _cursorIndexOfAuthColumnsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lastModifyTime");
            final int _cursorIndexOfAuthColumnsFailedPasswordAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_failedPasswordAttempts");
            final int _cursorIndexOfAuthColumnsLockoutBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lockoutBefore");
            final int _cursorIndexOfAuthColumnsLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_lastCheckTime");
            final int _cursorIndexOfAuthColumnsFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_flags");
            final UserData _result;
            // Only the first row is read; when the cursor is empty the result is null.
            if(_cursor.moveToFirst()) {
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
                final String _tmpUserName;
                if (_cursor.isNull(_cursorIndexOfUserName)) {
                    _tmpUserName = null;
                } else {
                    _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                }
                // id and name are fixed at construction; the auth columns are attached afterwards
                // as a separate object.
                _result = new UserData(_tmpUserId,_tmpUserName);
                final UserData.AuthColumns _tmpAuthColumns;
                // The NULL state of all twenty auth_ columns is gathered first, to choose between
                // no AuthColumns and a filled one.
                final boolean _cursorIndexOfAuthColumnsSequenceId_1 = _cursor.isNull(_cursorIndexOfAuthColumnsSequenceId);
                final boolean _cursorIndexOfAuthColumnsType_1 = _cursor.isNull(_cursorIndexOfAuthColumnsType);
                final boolean _cursorIndexOfAuthColumnsSecret_1 = _cursor.isNull(_cursorIndexOfAuthColumnsSecret);
                final boolean _cursorIndexOfAuthColumnsResetSecret_1 = _cursor.isNull(_cursorIndexOfAuthColumnsResetSecret);
                final boolean _cursorIndexOfAuthColumnsSalt_1 = _cursor.isNull(_cursorIndexOfAuthColumnsSalt);
                final boolean _cursorIndexOfAuthColumnsQrcode_1 = _cursor.isNull(_cursorIndexOfAuthColumnsQrcode);
                final boolean _cursorIndexOfAuthColumnsIssuer_1 = _cursor.isNull(_cursorIndexOfAuthColumnsIssuer);
                final boolean _cursorIndexOfAuthColumnsAlgorithm_1 = _cursor.isNull(_cursorIndexOfAuthColumnsAlgorithm);
                final boolean _cursorIndexOfAuthColumnsDigits_1 = _cursor.isNull(_cursorIndexOfAuthColumnsDigits);
                final boolean _cursorIndexOfAuthColumnsCounter_1 = _cursor.isNull(_cursorIndexOfAuthColumnsCounter);
                final boolean _cursorIndexOfAuthColumnsPeriod_1 = _cursor.isNull(_cursorIndexOfAuthColumnsPeriod);
                final boolean _cursorIndexOfAuthColumnsTtl_1 = _cursor.isNull(_cursorIndexOfAuthColumnsTtl);
                final boolean _cursorIndexOfAuthColumnsLabel_1 = _cursor.isNull(_cursorIndexOfAuthColumnsLabel);
                final boolean _cursorIndexOfAuthColumnsTrials_1 = _cursor.isNull(_cursorIndexOfAuthColumnsTrials);
                final boolean _cursorIndexOfAuthColumnsExpirationTime_1 = _cursor.isNull(_cursorIndexOfAuthColumnsExpirationTime);
                final boolean _cursorIndexOfAuthColumnsLastModifyTime_1 = _cursor.isNull(_cursorIndexOfAuthColumnsLastModifyTime);
                final boolean _cursorIndexOfAuthColumnsFailedPasswordAttempts_1 = _cursor.isNull(_cursorIndexOfAuthColumnsFailedPasswordAttempts);
                final boolean _cursorIndexOfAuthColumnsLockoutBefore_1 = _cursor.isNull(_cursorIndexOfAuthColumnsLockoutBefore);
                final boolean _cursorIndexOfAuthColumnsLastCheckTime_1 = _cursor.isNull(_cursorIndexOfAuthColumnsLastCheckTime);
                final boolean _cursorIndexOfAuthColumnsFlags_1 = _cursor.isNull(_cursorIndexOfAuthColumnsFlags);
                // AuthColumns stays null only when every auth_ column is NULL. A single non-NULL
                // value, such as only auth_flags = 0, yields an AuthColumns whose nullable fields
                // are null.
                if (_cursorIndexOfAuthColumnsSequenceId_1 && _cursorIndexOfAuthColumnsType_1 && _cursorIndexOfAuthColumnsSecret_1 && _cursorIndexOfAuthColumnsResetSecret_1 && _cursorIndexOfAuthColumnsSalt_1 && _cursorIndexOfAuthColumnsQrcode_1 && _cursorIndexOfAuthColumnsIssuer_1 && _cursorIndexOfAuthColumnsAlgorithm_1 && _cursorIndexOfAuthColumnsDigits_1 && _cursorIndexOfAuthColumnsCounter_1 && _cursorIndexOfAuthColumnsPeriod_1 && _cursorIndexOfAuthColumnsTtl_1 && _cursorIndexOfAuthColumnsLabel_1 && _cursorIndexOfAuthColumnsTrials_1 && _cursorIndexOfAuthColumnsExpirationTime_1 && _cursorIndexOfAuthColumnsLastModifyTime_1 && _cursorIndexOfAuthColumnsFailedPasswordAttempts_1 && _cursorIndexOfAuthColumnsLockoutBefore_1 && _cursorIndexOfAuthColumnsLastCheckTime_1 && _cursorIndexOfAuthColumnsFlags_1) {
                    _tmpAuthColumns = null;
                } else {
                    _tmpAuthColumns = new UserData.AuthColumns();
                    _tmpAuthColumns.sequenceId = _cursor.getLong(_cursorIndexOfAuthColumnsSequenceId);
                    final String _tmp;
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsType)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfAuthColumnsType);
                    }
                    UserData.AuthType _tmpType;
                    // A NULL auth_type, or a string that names no AuthType constant, gives a null
                    // type instead of an exception.
                    if (_tmp != null) {
                        try {
                            _tmpType = UserData.AuthType.valueOf(_tmp);
                        } catch (IllegalArgumentException e) {
                            _tmpType = null;
                        }
                    } else {
                        _tmpType = null;
                    }
                    _tmpAuthColumns.type = _tmpType;
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsSecret)) {
                        _tmpAuthColumns.secret = null;
                    } else {
                        _tmpAuthColumns.secret = _cursor.getBlob(_cursorIndexOfAuthColumnsSecret);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsResetSecret)) {
                        _tmpAuthColumns.resetSecret = null;
                    } else {
                        _tmpAuthColumns.resetSecret = _cursor.getBlob(_cursorIndexOfAuthColumnsResetSecret);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsSalt)) {
                        _tmpAuthColumns.salt = null;
                    } else {
                        _tmpAuthColumns.salt = _cursor.getBlob(_cursorIndexOfAuthColumnsSalt);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsQrcode)) {
                        _tmpAuthColumns.qrcode = null;
                    } else {
                        _tmpAuthColumns.qrcode = _cursor.getString(_cursorIndexOfAuthColumnsQrcode);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsIssuer)) {
                        _tmpAuthColumns.issuer = null;
                    } else {
                        _tmpAuthColumns.issuer = _cursor.getString(_cursorIndexOfAuthColumnsIssuer);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsAlgorithm)) {
                        _tmpAuthColumns.algorithm = null;
                    } else {
                        _tmpAuthColumns.algorithm = _cursor.getString(_cursorIndexOfAuthColumnsAlgorithm);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsDigits)) {
                        _tmpAuthColumns.digits = null;
                    } else {
                        // digits, counter, period, ttl and trials are boxed fields, so NULL
                        // columns map to null instead of 0.
                        _tmpAuthColumns.digits = _cursor.getInt(_cursorIndexOfAuthColumnsDigits);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsCounter)) {
                        _tmpAuthColumns.counter = null;
                    } else {
                        _tmpAuthColumns.counter = _cursor.getLong(_cursorIndexOfAuthColumnsCounter);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsPeriod)) {
                        _tmpAuthColumns.period = null;
                    } else {
                        _tmpAuthColumns.period = _cursor.getInt(_cursorIndexOfAuthColumnsPeriod);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsTtl)) {
                        _tmpAuthColumns.ttl = null;
                    } else {
                        _tmpAuthColumns.ttl = _cursor.getInt(_cursorIndexOfAuthColumnsTtl);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsLabel)) {
                        _tmpAuthColumns.label = null;
                    } else {
                        _tmpAuthColumns.label = _cursor.getString(_cursorIndexOfAuthColumnsLabel);
                    }
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsTrials)) {
                        _tmpAuthColumns.trials = null;
                    } else {
                        _tmpAuthColumns.trials = _cursor.getInt(_cursorIndexOfAuthColumnsTrials);
                    }
                    final Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsExpirationTime)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getLong(_cursorIndexOfAuthColumnsExpirationTime);
                    }
                    // Time columns are read as Long, with NULL kept as null, and GenericConverters
                    // turns that value into the Date stored on the object.
                    _tmpAuthColumns.expirationTime = GenericConverters.epochMillisToDate(_tmp_1);
                    final Long _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsLastModifyTime)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getLong(_cursorIndexOfAuthColumnsLastModifyTime);
                    }
                    _tmpAuthColumns.lastModifyTime = GenericConverters.epochMillisToDate(_tmp_2);
                    _tmpAuthColumns.failedPasswordAttempts = _cursor.getInt(_cursorIndexOfAuthColumnsFailedPasswordAttempts);
                    final Long _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsLockoutBefore)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getLong(_cursorIndexOfAuthColumnsLockoutBefore);
                    }
                    _tmpAuthColumns.lockoutBefore = GenericConverters.epochMillisToDate(_tmp_3);
                    final Long _tmp_4;
                    if (_cursor.isNull(_cursorIndexOfAuthColumnsLastCheckTime)) {
                        _tmp_4 = null;
                    } else {
                        _tmp_4 = _cursor.getLong(_cursorIndexOfAuthColumnsLastCheckTime);
                    }
                    _tmpAuthColumns.lastCheckTime = GenericConverters.epochMillisToDate(_tmp_4);
                    _tmpAuthColumns.flags = _cursor.getInt(_cursorIndexOfAuthColumnsFlags);
                }
                _result.authColumns = _tmpAuthColumns;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor and the pooled query are released on every path, including the null
            // return and any exception from getColumnIndexOrThrow.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Maps a UserData onto the 22 placeholders of an INSERT OR REPLACE, with bind positions
     * following the column list in createQuery one to one.
     */
    static class UserDataInsertAdapter extends EntityInsertionAdapter<UserData> {
        @Override
        public final String createQuery() {
            // nullif(?, 0) turns a bound id of 0 into NULL, so a userId of 0 is inserted as NULL
            // rather than 0; any other userId is written as given.
            return "INSERT OR REPLACE INTO `UserData` (`id`,`name`,`auth_sequenceId`,`auth_type`,`auth_secret`,`auth_resetSecret`,`auth_salt`,`auth_qrcode`,`auth_issuer`,`auth_algorithm`,`auth_digits`,`auth_counter`,`auth_period`,`auth_ttl`,`auth_label`,`auth_trials`,`auth_expirationTime`,`auth_lastModifyTime`,`auth_failedPasswordAttempts`,`auth_lockoutBefore`,`auth_lastCheckTime`,`auth_flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }

        @Override
        public final void bind(SupportSQLiteStatement stmt, UserData value) {
            // userId is a primitive, so position 1 is always a number, which nullif may then turn
            // into NULL.
            stmt.bindLong(1, value.userId);
            if (value.userName == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, value.userName);
            }
            // With no authColumns, all twenty auth_ positions are bound NULL. getUserByName
            // mirrors this by returning null authColumns when every auth_ column is NULL.
            if (value.authColumns != null) {
                stmt.bindLong(3, value.authColumns.sequenceId);
                final String _tmp;
                if (value.authColumns.type == null) {
                    _tmp = null;
                } else {
                    // The enum is stored by name(), which getUserByName reads back with valueOf;
                    // renaming a constant makes older rows read back with a null type.
                    _tmp = value.authColumns.type.name();
                }
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                if (value.authColumns.secret == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindBlob(5, value.authColumns.secret);
                }
                if (value.authColumns.resetSecret == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindBlob(6, value.authColumns.resetSecret);
                }
                if (value.authColumns.salt == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindBlob(7, value.authColumns.salt);
                }
                if (value.authColumns.qrcode == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.authColumns.qrcode);
                }
                if (value.authColumns.issuer == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.authColumns.issuer);
                }
                if (value.authColumns.algorithm == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.authColumns.algorithm);
                }
                if (value.authColumns.digits == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.authColumns.digits.intValue());
                }
                if (value.authColumns.counter == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.authColumns.counter);
                }
                if (value.authColumns.period == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.authColumns.period.intValue());
                }
                if (value.authColumns.ttl == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, value.authColumns.ttl.intValue());
                }
                if (value.authColumns.label == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.authColumns.label);
                }
                if (value.authColumns.trials == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.authColumns.trials.intValue());
                }
                final Long _tmp_1;
                _tmp_1 = GenericConverters.dateToEpochMillis(value.authColumns.expirationTime);
                if (_tmp_1 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindLong(17, _tmp_1);
                }
                final Long _tmp_2;
                _tmp_2 = GenericConverters.dateToEpochMillis(value.authColumns.lastModifyTime);
                if (_tmp_2 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, _tmp_2);
                }
                // failedPasswordAttempts and flags are primitives, so positions 19 and 22 always
                // receive numbers when authColumns is present.
                stmt.bindLong(19, value.authColumns.failedPasswordAttempts);
                final Long _tmp_3;
                _tmp_3 = GenericConverters.dateToEpochMillis(value.authColumns.lockoutBefore);
                if (_tmp_3 == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindLong(20, _tmp_3);
                }
                final Long _tmp_4;
                _tmp_4 = GenericConverters.dateToEpochMillis(value.authColumns.lastCheckTime);
                if (_tmp_4 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_4);
                }
                stmt.bindLong(22, value.authColumns.flags);
            } else {
                stmt.bindNull(3);
                stmt.bindNull(4);
                stmt.bindNull(5);
                stmt.bindNull(6);
                stmt.bindNull(7);
                stmt.bindNull(8);
                stmt.bindNull(9);
                stmt.bindNull(10);
                stmt.bindNull(11);
                stmt.bindNull(12);
                stmt.bindNull(13);
                stmt.bindNull(14);
                stmt.bindNull(15);
                stmt.bindNull(16);
                stmt.bindNull(17);
                stmt.bindNull(18);
                stmt.bindNull(19);
                stmt.bindNull(20);
                stmt.bindNull(21);
                stmt.bindNull(22);
            }
        }

        public UserDataInsertAdapter(RoomDatabase database) {
            super(database);
        }
    }

    /**
     * Overwrites all 22 columns of the row whose id equals the entity's userId. Positions 1 to 22
     * follow the SET list and position 23 is the WHERE id.
     */
    static class UserDataUpdateAdapter extends EntityDeletionOrUpdateAdapter<UserData> {
        @Override
        public final String createQuery() {
            // OR ABORT makes a constraint violation abort the statement with an exception, which
            // in updateFromJson leads to a rollback.
            return "UPDATE OR ABORT `UserData` SET `id` = ?,`name` = ?,`auth_sequenceId` = ?,`auth_type` = ?,`auth_secret` = ?,`auth_resetSecret` = ?,`auth_salt` = ?,`auth_qrcode` = ?,`auth_issuer` = ?,`auth_algorithm` = ?,`auth_digits` = ?,`auth_counter` = ?,`auth_period` = ?,`auth_ttl` = ?,`auth_label` = ?,`auth_trials` = ?,`auth_expirationTime` = ?,`auth_lastModifyTime` = ?,`auth_failedPasswordAttempts` = ?,`auth_lockoutBefore` = ?,`auth_lastCheckTime` = ?,`auth_flags` = ? WHERE `id` = ?";
        }

        @Override
        public final void bind(SupportSQLiteStatement stmt, UserData value) {
            // The id is rebound to the same value it is matched on, so the id column keeps its
            // value.
            stmt.bindLong(1, value.userId);
            if (value.userName == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, value.userName);
            }
            if (value.authColumns != null) {
                stmt.bindLong(3, value.authColumns.sequenceId);
                final String _tmp;
                if (value.authColumns.type == null) {
                    _tmp = null;
                } else {
                    _tmp = value.authColumns.type.name();
                }
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                if (value.authColumns.secret == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindBlob(5, value.authColumns.secret);
                }
                if (value.authColumns.resetSecret == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindBlob(6, value.authColumns.resetSecret);
                }
                if (value.authColumns.salt == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindBlob(7, value.authColumns.salt);
                }
                if (value.authColumns.qrcode == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.authColumns.qrcode);
                }
                if (value.authColumns.issuer == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.authColumns.issuer);
                }
                if (value.authColumns.algorithm == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.authColumns.algorithm);
                }
                if (value.authColumns.digits == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.authColumns.digits.intValue());
                }
                if (value.authColumns.counter == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.authColumns.counter);
                }
                if (value.authColumns.period == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.authColumns.period.intValue());
                }
                if (value.authColumns.ttl == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindLong(14, value.authColumns.ttl.intValue());
                }
                if (value.authColumns.label == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.authColumns.label);
                }
                if (value.authColumns.trials == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindLong(16, value.authColumns.trials.intValue());
                }
                final Long _tmp_1;
                _tmp_1 = GenericConverters.dateToEpochMillis(value.authColumns.expirationTime);
                if (_tmp_1 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindLong(17, _tmp_1);
                }
                final Long _tmp_2;
                _tmp_2 = GenericConverters.dateToEpochMillis(value.authColumns.lastModifyTime);
                if (_tmp_2 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindLong(18, _tmp_2);
                }
                stmt.bindLong(19, value.authColumns.failedPasswordAttempts);
                final Long _tmp_3;
                _tmp_3 = GenericConverters.dateToEpochMillis(value.authColumns.lockoutBefore);
                if (_tmp_3 == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindLong(20, _tmp_3);
                }
                final Long _tmp_4;
                _tmp_4 = GenericConverters.dateToEpochMillis(value.authColumns.lastCheckTime);
                if (_tmp_4 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_4);
                }
                stmt.bindLong(22, value.authColumns.flags);
            } else {
                // With no authColumns every auth_ column is set to NULL, wiping whatever auth data
                // the row held.
                stmt.bindNull(3);
                stmt.bindNull(4);
                stmt.bindNull(5);
                stmt.bindNull(6);
                stmt.bindNull(7);
                stmt.bindNull(8);
                stmt.bindNull(9);
                stmt.bindNull(10);
                stmt.bindNull(11);
                stmt.bindNull(12);
                stmt.bindNull(13);
                stmt.bindNull(14);
                stmt.bindNull(15);
                stmt.bindNull(16);
                stmt.bindNull(17);
                stmt.bindNull(18);
                stmt.bindNull(19);
                stmt.bindNull(20);
                stmt.bindNull(21);
                stmt.bindNull(22);
            }
            // The WHERE key repeats position 1; a userId with no stored row updates nothing, and
            // handleMultiple counts 0 for it.
            stmt.bindLong(23, value.userId);
        }

        public UserDataUpdateAdapter(RoomDatabase database) {
            super(database);
        }
    }

    /**
     * One placeholder for the name, bound in deleteFromJson; every row with that name is removed.
     */
    static class DeleteByNameStatement extends SharedSQLiteStatement {
        @Override
        public final String createQuery() {
            final String _query = "DELETE FROM UserData WHERE name = ?";
            return _query;
        }

        public DeleteByNameStatement(RoomDatabase database) {
            super(database);
        }
    }

    /**
     * Placeholder 1 is the mask ORed in and placeholder 2 the name; a mask of 1 sets the lowest
     * bit.
     */
    static class EnableFlagsStatement extends SharedSQLiteStatement {
        @Override
        public final String createQuery() {
            final String _query = "UPDATE UserData SET auth_flags = auth_flags|? WHERE name = ?";
            return _query;
        }

        public EnableFlagsStatement(RoomDatabase database) {
            super(database);
        }
    }

    /**
     * Placeholder 1 is the mask cleared through &~, so mask 1 turns 7 into 6; placeholder 2 is the
     * name.
     */
    static class DisableFlagsStatement extends SharedSQLiteStatement {
        @Override
        public final String createQuery() {
            final String _query = "UPDATE UserData SET auth_flags = auth_flags&~? WHERE name = ?";
            return _query;
        }

        public DisableFlagsStatement(RoomDatabase database) {
            super(database);
        }
    }

    /**
     * Placeholder 1 is the new time value and placeholder 2 the name it applies to.
     */
    static class LastCheckTimeStatement extends SharedSQLiteStatement {
        @Override
        public final String createQuery() {
            final String _query = "UPDATE UserData SET auth_lastCheckTime = ? WHERE name = ?";
            return _query;
        }

        public LastCheckTimeStatement(RoomDatabase database) {
            super(database);
        }
    }

    /**
     * Seven placeholders: five new values in SET order, then the row id and the auth_sequenceId
     * the row must still hold for the update to apply.
     */
    static class UpdateCounterStatement extends SharedSQLiteStatement {
        @Override
        public final String createQuery() {
            final String _query = "UPDATE UserData SET auth_counter = ?, auth_expirationTime = ?, auth_failedPasswordAttempts = ?, auth_lockoutBefore = ?, auth_lastCheckTime = ? WHERE id = ? AND auth_sequenceId = ?";
            return _query;
        }

        public UpdateCounterStatement(RoomDatabase database) {
            super(database);
        }
    }
}
