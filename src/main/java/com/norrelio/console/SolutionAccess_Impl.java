/*
 * Implements the SolutionAccess reads and writes over the SolutionData and SolutionComponent
 * tables, plus one read of SolutionSummary. The constructor builds the insert and update adapters
 * and the shared statements once. Each reader acquires a pooled RoomSQLiteQuery and maps every
 * cursor row column by column into SolutionData or SolutionComponent. In a finally block it then
 * closes the cursor and releases the query. insertFromJson, updateFromJson, deleteByName and
 * restartCheck first check the JSON "name" against isNullOrAdapi unless skipAdmin is set. The edit
 * paths read the current row, change it, and write all of it back through updateDataRecords before
 * calling saveSolution and addName. sequenceId acts as a change counter: edits bump it, and
 * updateCheckResult applies only to a row still holding the caller's value. Non-NULL refreshTime
 * and checkTime place a row in getActiveSolutions and getAllSolutions.
 */
package com.norrelio.console;

import android.database.Cursor;
import android.os.SystemClock;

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
 * Data access for SolutionData and SolutionComponent rows. Each field is stored under the column of
 * its name.
 */
public final class SolutionAccess_Impl extends SolutionAccess {
    /**
     * This is the one database handle behind every query, transaction and compiled statement in
     * this class. The static helpers reach it as impl.database, so they share connection and
     * transaction state with the instance readers they call, such as getSolution and
     * getSolutionByName.
     */
    public final SolutionDatabase_Impl database;

    /**
     * Used by insertFromJson. Its SQL is INSERT OR REPLACE with nullif on the id, so binding an id
     * of 0 lets SQLite choose the id. insertAndReturnIdsArray hands that id back in array order.
     */
    public final EntityInsertionAdapter<SolutionData> dataInsertAdapter;

    public final EntityInsertionAdapter<SolutionComponent> componentInsertAdapter;

    /**
     * Backs updateDataRecords. Each handled entity overwrites all 20 columns of the row whose id
     * equals its own. An object must therefore carry every field it wants to keep, not just the
     * ones being changed.
     */
    public final EntityDeletionOrUpdateAdapter<SolutionData> dataUpdateAdapter;

    /**
     * Used by deleteByName, which binds the name at position 1. The DELETE removes every row with
     * that name, not just the single row getSolutionByName would return.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteDataByName;

    /**
     * Its WHERE also requires sequenceId to equal a bound value, so a sync result must carry the
     * counter that was read with the row. Once updateFromJson, updateCheckResult with a payload,
     * or restartCheck has bumped the counter, such a result updates zero rows.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateSyncState;

    /**
     * Binds one refreshTime value for every row that already has one. All those rows then tie
     * under the ORDER BY refreshTime in getActiveSolutions, and SQLite picks which of them fill
     * the eight slots.
     */
    public final SharedSQLiteStatement __preparedStmtOfResetRefreshTime;

    /**
     * Nulls checkTime everywhere. getAllSolutions then returns an empty array until one of the
     * SetCheckTime statements stamps rows again.
     */
    public final SharedSQLiteStatement __preparedStmtOfClearAllCheckTime;

    /**
     * The narrower counterpart of the clear-all statement. A row missing either checkState or
     * details_lastCheckTime keeps its checkTime and so stays visible to getAllSolutions.
     */
    public final SharedSQLiteStatement __preparedStmtOfClearCheckTimeOfChecked;

    /**
     * Paired with the unchecked variant below, and both take the timestamp as their only
     * parameter. A row with checkState set but details_lastCheckTime NULL fails this statement's
     * condition and is stamped by the other one. A second run finds checkTime already set and
     * changes nothing.
     */
    public final SharedSQLiteStatement __preparedStmtOfSetCheckTimeOfChecked;

    /**
     * Once this sets checkTime, getAllSolutions orders the row by that stamp among the other
     * stamped rows.
     */
    public final SharedSQLiteStatement __preparedStmtOfSetCheckTimeOfUnchecked;

    /**
     * Overwrites all four mutable component columns together. Binding null for sessionId or
     * taskState clears them, so callers pass the current values for anything they mean to keep.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateComponentState;

    /**
     * Changes taskState alone and leaves state, result and sessionId as they were, unlike the
     * four-column statement above.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateComponentTaskState;

    public final SharedSQLiteStatement __preparedStmtOfDeleteComponent;

    /**
     * Moves a solution's components into the detached set by nulling dataId. getComponents for
     * that solution no longer returns them, while getPendingComponents picks them up, at most 128
     * per call.
     */
    public final SharedSQLiteStatement __preparedStmtOfDetachComponents;

    /**
     * Every adapter and statement is built once, here, against the same database and kept in a
     * final field, so each call reuses it rather than rebuilding its SQL.
     */
    public SolutionAccess_Impl(SolutionDatabase_Impl __db) {
        this.database = __db;
        // The adapters and statements only hold the database here. Room compiles each one's SQL
        // when it is first acquired.
        this.dataInsertAdapter = new DataInsertAdapter(__db);
        this.componentInsertAdapter = new ComponentInsertAdapter(__db);
        this.dataUpdateAdapter = new DataUpdateAdapter(__db);
        this.__preparedStmtOfDeleteDataByName = new DeleteDataByNameStatement(__db);
        this.__preparedStmtOfUpdateSyncState = new UpdateSyncStateStatement(__db);
        this.__preparedStmtOfResetRefreshTime = new ResetRefreshTimeStatement(__db);
        this.__preparedStmtOfClearAllCheckTime = new ClearAllCheckTimeStatement(__db);
        this.__preparedStmtOfClearCheckTimeOfChecked = new ClearCheckTimeOfCheckedStatement(__db);
        this.__preparedStmtOfSetCheckTimeOfChecked = new SetCheckTimeOfCheckedStatement(__db);
        this.__preparedStmtOfSetCheckTimeOfUnchecked = new SetCheckTimeOfUncheckedStatement(__db);
        this.__preparedStmtOfUpdateComponentState = new UpdateComponentStateStatement(__db);
        this.__preparedStmtOfUpdateComponentTaskState = new UpdateComponentTaskStateStatement(__db);
        this.__preparedStmtOfDeleteComponent = new DeleteComponentStatement(__db);
        this.__preparedStmtOfDetachComponents = new DetachComponentsStatement(__db);
    }

    /**
     * Returns rows whose checkTime is set, earliest stamp first, capped by the bound LIMIT. A row
     * with a NULL checkTime never appears here, which is why the write paths below clear checkTime
     * to take a row out.
     */
    @Override
    public final SolutionData[] getAllSolutions() {
        // LIMIT is bound to 1 just below, so at most one row comes back: the row with the smallest
        // checkTime. With stamps 300, 120 and 450, the call returns only the row stamped 120.
        // SQLite decides between rows that share the smallest stamp.
        final String _sql = "SELECT * FROM SolutionData WHERE checkTime IS NOT NULL ORDER BY checkTime ASC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, 1);
        // Room's guard against running this blocking query inside a suspending transaction. Each
        // method in this class that queries or writes directly calls it first.
        this.database.assertNotSuspendingTransaction();
        // A null CancellationSignal means the query cannot be cancelled once it has started.
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            // Indexes are resolved by column name once, before the loop, so the row mapping does
            // not depend on the column order of SELECT *. getColumnIndexOrThrow throws if a column
            // is missing, and the finally block still closes the cursor and releases the query.
            final int _cursorIndexOfSolutionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "update");
            final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
            final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
            final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
            final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            // The refreshTime column is read into refreshTime and checkTime into checkTime. Each
            // stays null when the column is NULL rather than becoming 0.
            final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
            final int _cursorIndexOfCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkTime");
            final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
            final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
            final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
            final int _cursorIndexOfDetailsLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastCheckTime");
            final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
            // getCount sizes the array to the number of matching rows, which the LIMIT keeps at
            // zero or one here.
            final SolutionData[] _result = new SolutionData[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final long _tmpSolutionId;
                _tmpSolutionId = _cursor.getLong(_cursorIndexOfSolutionId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final SolutionData _item;
                // SolutionData is constructed from id and name only. Every other column is copied
                // into a field afterwards, in the order the columns were resolved above.
                _item = new SolutionData(_tmpSolutionId,_tmpName);
                // sequenceId is the change counter that the update methods bump and that
                // updateCheckResult and UpdateSyncStateStatement match against.
                final long _tmpLastModifiedTime;
                _tmpLastModifiedTime = _cursor.getLong(_cursorIndexOfLastModifiedTime);
                _item.sequenceId = _tmpLastModifiedTime;
                final String _tmpVersion;
                if (_cursor.isNull(_cursorIndexOfVersion)) {
                    _tmpVersion = null;
                } else {
                    _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                }
                _item.version = _tmpVersion;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDescription);
                }
                // parseJson receives null for a NULL column and the stored text otherwise. The
                // same pattern repeats for update, components, contents, tasks, syncData,
                // checkState and signingInfo.
                _item.description = GenericConverters.parseJson(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUpdate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfUpdate);
                }
                // update is the column that both SetCheckTime statements require to be non-NULL
                // before they stamp checkTime. restartCheck also tests it before clearing
                // checkState and checkTime.
                _item.update = GenericConverters.parseJson(_tmp_1);
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfComponents)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfComponents);
                }
                _item.components = GenericConverters.parseJson(_tmp_2);
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfContents)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfContents);
                }
                _item.contents = GenericConverters.parseJson(_tmp_3);
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfTasks)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfTasks);
                }
                _item.tasks = GenericConverters.parseJson(_tmp_4);
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfSyncData)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfSyncData);
                }
                _item.syncData = GenericConverters.parseJson(_tmp_5);
                // flags is a plain int; listSummaries reports bit 0 of it as allowUserEdit.
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item.flags = _tmpFlags;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfCheckState)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfCheckState);
                }
                // Whether checkState is NULL, together with details_lastCheckTime, decides which
                // of the two SetCheckTime statements stamps this row.
                _item.checkState = GenericConverters.parseJson(_tmp_6);
                final SolutionData.SolutionState _tmpState;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfState);
                }
                // The state column holds an enum name, written with name() by the adapters.
                // toSolutionState turns it back into a SolutionState and receives null for a NULL
                // column.
                _tmpState = SolutionData.TypeConverters.toSolutionState(_tmp_7);
                _item.state = _tmpState;
                final Long _tmpDownloadId;
                if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
                    _tmpDownloadId = null;
                } else {
                    _tmpDownloadId = _cursor.getLong(_cursorIndexOfRefreshTime);
                }
                _item.refreshTime = _tmpDownloadId;
                final Long _tmpInstallId;
                if (_cursor.isNull(_cursorIndexOfCheckTime)) {
                    _tmpInstallId = null;
                } else {
                    _tmpInstallId = _cursor.getLong(_cursorIndexOfCheckTime);
                }
                _item.checkTime = _tmpInstallId;
                final SolutionData.SolutionDetails _tmpDetails;
                // A details object is built only if at least one of the five details_ columns is
                // non-NULL. A row written with a details object whose fields are all null
                // therefore reads back with details null.
                if (!(_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsLastCheckTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo))) {
                    final Date _tmpFirstInstallTime;
                    final Long _tmp_8;
                    if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
                        _tmp_8 = null;
                    } else {
                        _tmp_8 = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
                    }
                    // The adapters store dates as epoch milliseconds through dateToEpochMillis,
                    // and they are converted back here. A NULL column passes null to
                    // epochMillisToDate.
                    _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp_8);
                    _tmpDetails = new SolutionData.SolutionDetails(_tmpFirstInstallTime);
                    // Each details field converts on its own, so a row can have firstInstallTime
                    // set while lastSyncTime is null.
                    _tmpDetails.lastSyncTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastSyncTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastSyncTime));
                    _tmpDetails.lastModifyTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastModifyTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastModifyTime));
                    _tmpDetails.lastCheckTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastCheckTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastCheckTime));
                    final String _tmp_9;
                    if (_cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
                        _tmp_9 = null;
                    } else {
                        _tmp_9 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
                    }
                    _tmpDetails.signingInfo = GenericConverters.parseJson(_tmp_9);
                } else {
                    _tmpDetails = null;
                }
                _item.details = _tmpDetails;
                _result[_index] = _item;
                _index ++;
            }
            // An empty table, or one with no stamped rows, gives a zero-length array rather than
            // null.
            return _result;
        } finally {
            // On every exit, including a throw from a column lookup or a JSON conversion, the
            // cursor is closed and the pooled query released.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same row mapping as getAllSolutions, but selects rows whose refreshTime is set, smallest
     * first. The write paths set refreshTime from elapsedRealtime, so the rows queued longest come
     * first.
     */
    @Override
    public final SolutionData[] getActiveSolutions() {
        // Rows with a NULL refreshTime are never returned. ResetRefreshTimeStatement only rewrites
        // rows that are already in this set.
        final String _sql = "SELECT * FROM SolutionData WHERE refreshTime IS NOT NULL ORDER BY refreshTime ASC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // LIMIT 8 returns up to eight rows with the smallest refreshTime. With ten queued rows,
        // the two with the largest refreshTime are not returned by this call.
        _statement.bindLong(_argIndex, 8);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfSolutionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "update");
            final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
            final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
            final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
            final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            // refreshTime is both the filter and the sort key of this query. insertFromJson,
            // updateFromJson, updateCheckResult with a payload, and restartCheck set it from
            // SystemClock.elapsedRealtime.
            final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
            final int _cursorIndexOfCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkTime");
            final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
            final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
            final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
            final int _cursorIndexOfDetailsLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastCheckTime");
            final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
            // The array is sized from the cursor count before the loop and each row fills one
            // slot, so no slot is left null.
            final SolutionData[] _result = new SolutionData[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final long _tmpSolutionId;
                _tmpSolutionId = _cursor.getLong(_cursorIndexOfSolutionId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final SolutionData _item;
                _item = new SolutionData(_tmpSolutionId,_tmpName);
                final long _tmpLastModifiedTime;
                _tmpLastModifiedTime = _cursor.getLong(_cursorIndexOfLastModifiedTime);
                // sequenceId is read back exactly, so a caller can hand it to updateCheckResult as
                // lastModifiedTime.
                _item.sequenceId = _tmpLastModifiedTime;
                final String _tmpVersion;
                if (_cursor.isNull(_cursorIndexOfVersion)) {
                    _tmpVersion = null;
                } else {
                    _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                }
                _item.version = _tmpVersion;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDescription);
                }
                _item.description = GenericConverters.parseJson(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUpdate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfUpdate);
                }
                _item.update = GenericConverters.parseJson(_tmp_1);
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfComponents)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfComponents);
                }
                _item.components = GenericConverters.parseJson(_tmp_2);
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfContents)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfContents);
                }
                _item.contents = GenericConverters.parseJson(_tmp_3);
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfTasks)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfTasks);
                }
                _item.tasks = GenericConverters.parseJson(_tmp_4);
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfSyncData)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfSyncData);
                }
                _item.syncData = GenericConverters.parseJson(_tmp_5);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item.flags = _tmpFlags;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfCheckState)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfCheckState);
                }
                _item.checkState = GenericConverters.parseJson(_tmp_6);
                final SolutionData.SolutionState _tmpState;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionData.TypeConverters.toSolutionState(_tmp_7);
                _item.state = _tmpState;
                final Long _tmpDownloadId;
                if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
                    _tmpDownloadId = null;
                } else {
                    _tmpDownloadId = _cursor.getLong(_cursorIndexOfRefreshTime);
                }
                // refreshTime is never null for rows from this query, because the WHERE excludes
                // NULL.
                _item.refreshTime = _tmpDownloadId;
                final Long _tmpInstallId;
                if (_cursor.isNull(_cursorIndexOfCheckTime)) {
                    _tmpInstallId = null;
                } else {
                    _tmpInstallId = _cursor.getLong(_cursorIndexOfCheckTime);
                }
                // checkTime may be null or set here. The two queues are tested independently, so
                // one row can appear in both.
                _item.checkTime = _tmpInstallId;
                final SolutionData.SolutionDetails _tmpDetails;
                if (!(_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsLastCheckTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo))) {
                    final Date _tmpFirstInstallTime;
                    final Long _tmp_8;
                    if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
                        _tmp_8 = null;
                    } else {
                        _tmp_8 = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
                    }
                    _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp_8);
                    _tmpDetails = new SolutionData.SolutionDetails(_tmpFirstInstallTime);
                    _tmpDetails.lastSyncTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastSyncTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastSyncTime));
                    _tmpDetails.lastModifyTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastModifyTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastModifyTime));
                    _tmpDetails.lastCheckTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastCheckTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastCheckTime));
                    final String _tmp_9;
                    if (_cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
                        _tmp_9 = null;
                    } else {
                        _tmp_9 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
                    }
                    _tmpDetails.signingInfo = GenericConverters.parseJson(_tmp_9);
                } else {
                    _tmpDetails = null;
                }
                _item.details = _tmpDetails;
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns components whose dataId is NULL, the state DetachComponentsStatement leaves them in.
     * There is no ORDER BY, so when more rows match than the LIMIT allows, SQLite decides which
     * ones come back.
     */
    @Override
    public final SolutionComponent[] getPendingComponents() {
        final String _sql = "SELECT * FROM SolutionComponent WHERE dataId IS NULL LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Returns at most 128 detached components. Reading them does not change dataId, so the
        // same rows come back on the next call until something reattaches or deletes them.
        _statement.bindLong(_argIndex, 128);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            // Component columns are resolved by name, just as for SolutionData. The eight names
            // match the column list of the component insert adapter.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDefinition = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
            final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfSolutionContext = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
            final SolutionComponent[] _result = new SolutionComponent[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpSolutionIdLong;
                // dataId is kept as a nullable Long. Here it is always null, because the WHERE
                // selects only rows whose dataId is NULL.
                if (_cursor.isNull(_cursorIndexOfDataId)) {
                    _tmpSolutionIdLong = null;
                } else {
                    _tmpSolutionIdLong = _cursor.getLong(_cursorIndexOfDataId);
                }
                final String _tmpComponentName;
                if (_cursor.isNull(_cursorIndexOfComponentName)) {
                    _tmpComponentName = null;
                } else {
                    _tmpComponentName = _cursor.getString(_cursorIndexOfComponentName);
                }
                final JSONObject _tmpDefinition;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDefinition)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDefinition);
                }
                _tmpDefinition = GenericConverters.parseJson(_tmp);
                final SolutionComponent _item;
                // The constructor takes id, dataId, name and params; the remaining columns are
                // assigned after it.
                _item = new SolutionComponent(_tmpId,_tmpSolutionIdLong,_tmpComponentName,_tmpDefinition);
                final SolutionComponent.ComponentState _tmpState;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfState);
                }
                // The state column holds a ComponentState enum name. toComponentState maps it back
                // and receives null for a NULL column.
                _tmpState = SolutionComponent.TypeConverters.toComponentState(_tmp_1);
                _item.state = _tmpState;
                final int _tmpProgress;
                // result is a plain int, read without a NULL check. getAllComponents selects
                // components by this column's value.
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                _item.result = _tmpProgress;
                final String _tmpErrorMessage;
                if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
                    _tmpErrorMessage = null;
                } else {
                    _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
                }
                _item.sessionId = _tmpErrorMessage;
                final JSONObject _tmpSolutionContext;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfSolutionContext)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfSolutionContext);
                }
                _tmpSolutionContext = GenericConverters.parseJson(_tmp_2);
                // taskState is stored as JSON text. UpdateComponentTaskStateStatement replaces
                // this same column on its own.
                _item.taskState = _tmpSolutionContext;
                _result[_index] = _item;
                _index ++;
            }
            // Returns an empty array, not null, when there are no detached components.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up one solution by id and returns null when no row has that id.
     */
    @Override
    public final SolutionData getSolution(final long solutionId) {
        final String _sql = "SELECT * FROM SolutionData WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Bound as a long. insertFromJson calls this with the id returned by the insert to read
        // back the stored row.
        _statement.bindLong(_argIndex, solutionId);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfSolutionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "update");
            final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
            final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
            final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
            final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
            final int _cursorIndexOfCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkTime");
            final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
            final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
            final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
            final int _cursorIndexOfDetailsLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastCheckTime");
            final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
            final SolutionData _result;
            // Only the first cursor row is mapped; an empty cursor yields null.
            if (_cursor.moveToFirst()) {
                final long _tmpSolutionId;
                _tmpSolutionId = _cursor.getLong(_cursorIndexOfSolutionId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result = new SolutionData(_tmpSolutionId,_tmpName);
                final long _tmpLastModifiedTime;
                _tmpLastModifiedTime = _cursor.getLong(_cursorIndexOfLastModifiedTime);
                // This is the counter that updateFromJson, updateCheckResult with a payload, and
                // restartCheck increment before writing the row back.
                _result.sequenceId = _tmpLastModifiedTime;
                final String _tmpVersion;
                if (_cursor.isNull(_cursorIndexOfVersion)) {
                    _tmpVersion = null;
                } else {
                    _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                }
                _result.version = _tmpVersion;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDescription);
                }
                _result.description = GenericConverters.parseJson(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUpdate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfUpdate);
                }
                _result.update = GenericConverters.parseJson(_tmp_1);
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfComponents)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfComponents);
                }
                _result.components = GenericConverters.parseJson(_tmp_2);
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfContents)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfContents);
                }
                _result.contents = GenericConverters.parseJson(_tmp_3);
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfTasks)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfTasks);
                }
                _result.tasks = GenericConverters.parseJson(_tmp_4);
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfSyncData)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfSyncData);
                }
                _result.syncData = GenericConverters.parseJson(_tmp_5);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _result.flags = _tmpFlags;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfCheckState)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfCheckState);
                }
                _result.checkState = GenericConverters.parseJson(_tmp_6);
                final SolutionData.SolutionState _tmpState;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionData.TypeConverters.toSolutionState(_tmp_7);
                _result.state = _tmpState;
                final Long _tmpDownloadId;
                if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
                    _tmpDownloadId = null;
                } else {
                    _tmpDownloadId = _cursor.getLong(_cursorIndexOfRefreshTime);
                }
                _result.refreshTime = _tmpDownloadId;
                final Long _tmpInstallId;
                if (_cursor.isNull(_cursorIndexOfCheckTime)) {
                    _tmpInstallId = null;
                } else {
                    _tmpInstallId = _cursor.getLong(_cursorIndexOfCheckTime);
                }
                _result.checkTime = _tmpInstallId;
                final SolutionData.SolutionDetails _tmpDetails;
                if (!(_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsLastCheckTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo))) {
                    final Date _tmpFirstInstallTime;
                    final Long _tmp_8;
                    if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
                        _tmp_8 = null;
                    } else {
                        _tmp_8 = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
                    }
                    _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp_8);
                    _tmpDetails = new SolutionData.SolutionDetails(_tmpFirstInstallTime);
                    _tmpDetails.lastSyncTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastSyncTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastSyncTime));
                    _tmpDetails.lastModifyTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastModifyTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastModifyTime));
                    _tmpDetails.lastCheckTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastCheckTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastCheckTime));
                    final String _tmp_9;
                    if (_cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
                        _tmp_9 = null;
                    } else {
                        _tmp_9 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
                    }
                    _tmpDetails.signingInfo = GenericConverters.parseJson(_tmp_9);
                } else {
                    _tmpDetails = null;
                }
                _result.details = _tmpDetails;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first row whose name equals the argument, or null. There is no ORDER BY, so if
     * several rows share a name, which one is returned is not fixed.
     */
    @Override
    public final SolutionData getSolutionByName(final String name) {
        final String _sql = "SELECT * FROM SolutionData WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name binds NULL. In SQL, name = NULL is never true, so a null argument always
        // returns null.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfSolutionId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "update");
            final int _cursorIndexOfComponents = CursorUtil.getColumnIndexOrThrow(_cursor, "components");
            final int _cursorIndexOfContents = CursorUtil.getColumnIndexOrThrow(_cursor, "contents");
            final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
            final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            final int _cursorIndexOfCheckState = CursorUtil.getColumnIndexOrThrow(_cursor, "checkState");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
            final int _cursorIndexOfCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "checkTime");
            final int _cursorIndexOfDetailsFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_firstInstallTime");
            final int _cursorIndexOfDetailsLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastSyncTime");
            final int _cursorIndexOfDetailsLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastModifyTime");
            final int _cursorIndexOfDetailsLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "details_lastCheckTime");
            final int _cursorIndexOfDetailsSigningInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "details_signingInfo");
            final SolutionData _result;
            // updateFromJson and restartCheck edit only the row returned here. Any other row with
            // the same name keeps its values.
            if (_cursor.moveToFirst()) {
                final long _tmpSolutionId;
                _tmpSolutionId = _cursor.getLong(_cursorIndexOfSolutionId);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _result = new SolutionData(_tmpSolutionId,_tmpName);
                final long _tmpLastModifiedTime;
                _tmpLastModifiedTime = _cursor.getLong(_cursorIndexOfLastModifiedTime);
                _result.sequenceId = _tmpLastModifiedTime;
                final String _tmpVersion;
                if (_cursor.isNull(_cursorIndexOfVersion)) {
                    _tmpVersion = null;
                } else {
                    _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                }
                _result.version = _tmpVersion;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDescription);
                }
                _result.description = GenericConverters.parseJson(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfUpdate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfUpdate);
                }
                _result.update = GenericConverters.parseJson(_tmp_1);
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfComponents)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfComponents);
                }
                _result.components = GenericConverters.parseJson(_tmp_2);
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfContents)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfContents);
                }
                _result.contents = GenericConverters.parseJson(_tmp_3);
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfTasks)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfTasks);
                }
                _result.tasks = GenericConverters.parseJson(_tmp_4);
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfSyncData)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfSyncData);
                }
                _result.syncData = GenericConverters.parseJson(_tmp_5);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _result.flags = _tmpFlags;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfCheckState)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfCheckState);
                }
                _result.checkState = GenericConverters.parseJson(_tmp_6);
                final SolutionData.SolutionState _tmpState;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionData.TypeConverters.toSolutionState(_tmp_7);
                _result.state = _tmpState;
                final Long _tmpDownloadId;
                if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
                    _tmpDownloadId = null;
                } else {
                    _tmpDownloadId = _cursor.getLong(_cursorIndexOfRefreshTime);
                }
                _result.refreshTime = _tmpDownloadId;
                final Long _tmpInstallId;
                if (_cursor.isNull(_cursorIndexOfCheckTime)) {
                    _tmpInstallId = null;
                } else {
                    _tmpInstallId = _cursor.getLong(_cursorIndexOfCheckTime);
                }
                _result.checkTime = _tmpInstallId;
                final SolutionData.SolutionDetails _tmpDetails;
                if (!(_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime) && _cursor.isNull(_cursorIndexOfDetailsLastSyncTime) && _cursor.isNull(_cursorIndexOfDetailsLastModifyTime) && _cursor.isNull(_cursorIndexOfDetailsLastCheckTime) && _cursor.isNull(_cursorIndexOfDetailsSigningInfo))) {
                    final Date _tmpFirstInstallTime;
                    final Long _tmp_8;
                    if (_cursor.isNull(_cursorIndexOfDetailsFirstInstallTime)) {
                        _tmp_8 = null;
                    } else {
                        _tmp_8 = _cursor.getLong(_cursorIndexOfDetailsFirstInstallTime);
                    }
                    _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp_8);
                    _tmpDetails = new SolutionData.SolutionDetails(_tmpFirstInstallTime);
                    _tmpDetails.lastSyncTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastSyncTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastSyncTime));
                    _tmpDetails.lastModifyTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastModifyTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastModifyTime));
                    _tmpDetails.lastCheckTime = GenericConverters.epochMillisToDate(_cursor.isNull(_cursorIndexOfDetailsLastCheckTime) ? null : _cursor.getLong(_cursorIndexOfDetailsLastCheckTime));
                    final String _tmp_9;
                    if (_cursor.isNull(_cursorIndexOfDetailsSigningInfo)) {
                        _tmp_9 = null;
                    } else {
                        _tmp_9 = _cursor.getString(_cursorIndexOfDetailsSigningInfo);
                    }
                    _tmpDetails.signingInfo = GenericConverters.parseJson(_tmp_9);
                } else {
                    _tmpDetails = null;
                }
                _result.details = _tmpDetails;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Components of one solution, sorted by name without regard to ASCII case. For example
     * "alpha", "Beta", "gamma" come back in that order, where a plain sort would put "Beta" first.
     * NOCASE folds only ASCII letters.
     */
    @Override
    public final SolutionComponent[] getComponents(final long dataId) {
        // There is no LIMIT, so every component whose dataId equals the argument is loaded at
        // once.
        final String _sql = "SELECT * FROM SolutionComponent WHERE dataId = ? ORDER BY name COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // dataId is bound as a long, so detached components, whose dataId is NULL, never match.
        // getPendingComponents reads those.
        _statement.bindLong(_argIndex, dataId);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDefinition = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
            final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfSolutionContext = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
            final SolutionComponent[] _result = new SolutionComponent[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpSolutionIdLong;
                if (_cursor.isNull(_cursorIndexOfDataId)) {
                    _tmpSolutionIdLong = null;
                } else {
                    _tmpSolutionIdLong = _cursor.getLong(_cursorIndexOfDataId);
                }
                final String _tmpComponentName;
                if (_cursor.isNull(_cursorIndexOfComponentName)) {
                    _tmpComponentName = null;
                } else {
                    _tmpComponentName = _cursor.getString(_cursorIndexOfComponentName);
                }
                final JSONObject _tmpDefinition;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDefinition)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDefinition);
                }
                _tmpDefinition = GenericConverters.parseJson(_tmp);
                final SolutionComponent _item;
                _item = new SolutionComponent(_tmpId,_tmpSolutionIdLong,_tmpComponentName,_tmpDefinition);
                final SolutionComponent.ComponentState _tmpState;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionComponent.TypeConverters.toComponentState(_tmp_1);
                _item.state = _tmpState;
                final int _tmpProgress;
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                _item.result = _tmpProgress;
                final String _tmpErrorMessage;
                if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
                    _tmpErrorMessage = null;
                } else {
                    _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
                }
                _item.sessionId = _tmpErrorMessage;
                final JSONObject _tmpSolutionContext;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfSolutionContext)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfSolutionContext);
                }
                _tmpSolutionContext = GenericConverters.parseJson(_tmp_2);
                _item.taskState = _tmpSolutionContext;
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns only components whose result column equals the first bound value,
     * at most as many as the second. There is no ORDER BY, so which rows survive the cap is not
     * fixed.
     */
    @Override
    public final SolutionComponent[] getAllComponents() {
        final String _sql = "SELECT * FROM SolutionComponent WHERE result = ? LIMIT ?";
        // Two placeholders: index 1 filters on result, index 2 is the LIMIT.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The first binding is the result value to match, 100, and the second is the cap, 8.
        // Components with result 100 are returned, up to eight. One with result 99 is left out
        // even when fewer than eight match.
        _statement.bindLong(_argIndex, 100);
        _argIndex = 2;
        _statement.bindLong(_argIndex, 8);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDefinition = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
            final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfSolutionContext = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
            // The cursor count already reflects the LIMIT, so this array never holds more than
            // eight entries.
            final SolutionComponent[] _result = new SolutionComponent[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpSolutionIdLong;
                if (_cursor.isNull(_cursorIndexOfDataId)) {
                    _tmpSolutionIdLong = null;
                } else {
                    _tmpSolutionIdLong = _cursor.getLong(_cursorIndexOfDataId);
                }
                final String _tmpComponentName;
                if (_cursor.isNull(_cursorIndexOfComponentName)) {
                    _tmpComponentName = null;
                } else {
                    _tmpComponentName = _cursor.getString(_cursorIndexOfComponentName);
                }
                final JSONObject _tmpDefinition;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDefinition)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDefinition);
                }
                _tmpDefinition = GenericConverters.parseJson(_tmp);
                final SolutionComponent _item;
                _item = new SolutionComponent(_tmpId,_tmpSolutionIdLong,_tmpComponentName,_tmpDefinition);
                final SolutionComponent.ComponentState _tmpState;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionComponent.TypeConverters.toComponentState(_tmp_1);
                _item.state = _tmpState;
                final int _tmpProgress;
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                _item.result = _tmpProgress;
                final String _tmpErrorMessage;
                if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
                    _tmpErrorMessage = null;
                } else {
                    _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
                }
                _item.sessionId = _tmpErrorMessage;
                final JSONObject _tmpSolutionContext;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfSolutionContext)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfSolutionContext);
                }
                _tmpSolutionContext = GenericConverters.parseJson(_tmp_2);
                _item.taskState = _tmpSolutionContext;
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * One component by id, or null when none exists.
     */
    @Override
    public final SolutionComponent getComponent(final long id) {
        // Looks up by id only, regardless of dataId, so both attached and detached components can
        // be found.
        final String _sql = "SELECT * FROM SolutionComponent WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDefinition = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
            final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfSolutionContext = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
            final SolutionComponent _result;
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpSolutionIdLong;
                if (_cursor.isNull(_cursorIndexOfDataId)) {
                    _tmpSolutionIdLong = null;
                } else {
                    _tmpSolutionIdLong = _cursor.getLong(_cursorIndexOfDataId);
                }
                final String _tmpComponentName;
                if (_cursor.isNull(_cursorIndexOfComponentName)) {
                    _tmpComponentName = null;
                } else {
                    _tmpComponentName = _cursor.getString(_cursorIndexOfComponentName);
                }
                final JSONObject _tmpDefinition;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDefinition)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDefinition);
                }
                _tmpDefinition = GenericConverters.parseJson(_tmp);
                // Built with the same four-argument constructor as the list readers. state,
                // result, sessionId and taskState are assigned afterwards.
                _result = new SolutionComponent(_tmpId,_tmpSolutionIdLong,_tmpComponentName,_tmpDefinition);
                final SolutionComponent.ComponentState _tmpState;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionComponent.TypeConverters.toComponentState(_tmp_1);
                _result.state = _tmpState;
                final int _tmpProgress;
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                _result.result = _tmpProgress;
                final String _tmpErrorMessage;
                if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
                    _tmpErrorMessage = null;
                } else {
                    _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
                }
                _result.sessionId = _tmpErrorMessage;
                final JSONObject _tmpSolutionContext;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfSolutionContext)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfSolutionContext);
                }
                _tmpSolutionContext = GenericConverters.parseJson(_tmp_2);
                _result.taskState = _tmpSolutionContext;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * A component matching both the solution id and the exact name, or null. Bindings follow the
     * placeholder order: solutionId first, then the name.
     */
    @Override
    public final SolutionComponent findComponent(final long solutionId, final String componentName) {
        // dataId = ? never matches a detached component, so this finds only components still
        // linked to solutionId.
        final String _sql = "SELECT * FROM SolutionComponent WHERE dataId = ? AND name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, solutionId);
        _argIndex = 2;
        // A null componentName binds NULL, which name = ? never matches, so the method returns
        // null.
        if (componentName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, componentName);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = this.database.query(_statement, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
            final int _cursorIndexOfComponentName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDefinition = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
            final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfSolutionContext = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
            final SolutionComponent _result;
            // If two components of one solution share a name, only the first row SQLite returns is
            // mapped.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final Long _tmpSolutionIdLong;
                if (_cursor.isNull(_cursorIndexOfDataId)) {
                    _tmpSolutionIdLong = null;
                } else {
                    _tmpSolutionIdLong = _cursor.getLong(_cursorIndexOfDataId);
                }
                final String _tmpComponentName;
                if (_cursor.isNull(_cursorIndexOfComponentName)) {
                    _tmpComponentName = null;
                } else {
                    _tmpComponentName = _cursor.getString(_cursorIndexOfComponentName);
                }
                final JSONObject _tmpDefinition;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfDefinition)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfDefinition);
                }
                _tmpDefinition = GenericConverters.parseJson(_tmp);
                _result = new SolutionComponent(_tmpId,_tmpSolutionIdLong,_tmpComponentName,_tmpDefinition);
                final SolutionComponent.ComponentState _tmpState;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfState)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfState);
                }
                _tmpState = SolutionComponent.TypeConverters.toComponentState(_tmp_1);
                _result.state = _tmpState;
                final int _tmpProgress;
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                _result.result = _tmpProgress;
                final String _tmpErrorMessage;
                if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
                    _tmpErrorMessage = null;
                } else {
                    _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
                }
                _result.sessionId = _tmpErrorMessage;
                final JSONObject _tmpSolutionContext;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfSolutionContext)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfSolutionContext);
                }
                _tmpSolutionContext = GenericConverters.parseJson(_tmp_2);
                _result.taskState = _tmpSolutionContext;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Writes each entity over the row with the same id and returns how many rows changed. Callers
     * accept only 1; a row deleted in the meantime gives 0.
     */
    public final int updateDataRecords(final SolutionData... data) {
        this.database.assertNotSuspendingTransaction();
        // All entities are written in one transaction. If any bind or update throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every write back.
        this.database.beginTransaction();
        try {
            // handleMultiple runs the UPDATE once per entity and sums the changed-row counts. The
            // callers here pass one entity and compare the total with 1.
            final int _total = this.dataUpdateAdapter.handleMultiple(data);
            this.database.setTransactionSuccessful();
            // The count is returned from inside try. endTransaction in finally still commits
            // before the caller receives it.
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Creates a solution from JSON. Returns null when "name" is missing or not a string, or when
     * skipAdmin is false and isNullOrAdapi accepts the name. On success it calls saveSolution and
     * addName and returns the stored row as JSON.
     */
    public static JSONObject insertFromJson(SolutionAccess_Impl impl, JSONObject solution, boolean skipAdmin) {
        // opt returns null for a missing key instead of throwing, so a payload without "name"
        // falls into the null check below.
        final Object nameValue = solution.opt("name");
        // A non-string name, such as a number, is handled like a missing one.
        final String suitName = nameValue instanceof String ? (String) nameValue : null;
        // With skipAdmin true, the isNullOrAdapi test is bypassed and any string name is accepted.
        if (suitName == null || (!skipAdmin && SolutionData.isNullOrAdapi(suitName))) {
            return null;
        }
        // Id 0 goes through the insert adapter's nullif, so the database picks the id. The real id
        // is read back from the insert result below.
        final SolutionData data = new SolutionData(0L, suitName);
        data.state = SolutionData.SolutionState.SYNCING;
        // firstInstallTime is the moment of this call.
        data.details = new SolutionData.SolutionDetails(new Date());
        // updateFromJson runs after state and details are set, so it starts from a SYNCING object
        // with a fresh firstInstallTime.
        data.updateFromJson(solution);
        // These fields are set after updateFromJson, so they override anything the JSON carried:
        // the counter starts at 0 and the state ends as SYNCING.
        data.sequenceId = 0L;
        data.state = SolutionData.SolutionState.SYNCING;
        // refreshTime fills refreshTime, which puts the row into getActiveSolutions. A null
        // checkTime leaves checkTime NULL, which keeps the row out of getAllSolutions until a
        // SetCheckTime statement stamps it.
        data.refreshTime = SystemClock.elapsedRealtime();
        data.checkTime = null;
        final RoomDatabase database = impl.database;
        // The single insert runs in its own transaction, which has ended before the row is read
        // back below.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        final long[] ids;
        try {
            // insertAndReturnIdsArray gives one row id per entity, in array order, so ids[0]
            // belongs to data.
            ids = impl.dataInsertAdapter.insertAndReturnIdsArray(new SolutionData[]{data});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Only a positive id counts as stored; otherwise the method returns null without calling
        // saveSolution or addName.
        final long solutionId = ids[0];
        if (solutionId > 0) {
            // The row is read back so the returned JSON shows what was actually stored, including
            // the assigned id.
            final SolutionData saved = impl.getSolution(solutionId);
            // saveSolution and addName are called after endTransaction, outside the insert's
            // transaction, and receive the row as read back rather than the object built above.
            impl.saveSolution(saved);
            impl.addName(saved.name);
            return saved.toJson(impl);
        } else {
            return null;
        }
    }

    /**
     * Applies JSON to the existing row with the same name. Returns null if the name is missing or
     * filtered, if no row has it, or if the write did not change exactly one row.
     */
    public static JSONObject updateFromJson(SolutionAccess_Impl impl, JSONObject solution, boolean skipAdmin) {
        final Object nameValue = solution.opt("name");
        final String suitName = nameValue instanceof String ? (String) nameValue : null;
        if (suitName == null || (!skipAdmin && SolutionData.isNullOrAdapi(suitName))) {
            return null;
        }
        // The row found by name supplies every column the JSON leaves untouched. The update below
        // rewrites all 20 columns, so anything missing from this object would otherwise be
        // cleared.
        SolutionData data = impl.getSolutionByName(suitName);
        if (data != null) {
            data.updateFromJson(solution);
            // Bumping the counter voids any check or sync result still holding the old value. For
            // example, a stored 4 becomes 5, and an updateCheckResult call passing 4 then finds no
            // row and returns false.
            ++data.sequenceId;
            // state is forced to SYNCING after the JSON is applied, so a state carried in the JSON
            // does not survive.
            data.state = SolutionData.SolutionState.SYNCING;
            // Same queue markers as insertFromJson: refreshTime is set and checkTime is cleared.
            data.refreshTime = SystemClock.elapsedRealtime();
            data.checkTime = null;
            // If the row vanished between the read and the write, the update changes 0 rows. The
            // method then returns null without calling saveSolution or addName.
            if (1 == impl.updateDataRecords(data)) {
                impl.saveSolution(data);
                impl.addName(data.name);
                return data.toJson(impl);
            }
        }
        return null;
    }

    /**
     * Applies a check result only if the row still has the lastModifiedTime the caller passed;
     * otherwise it writes nothing and returns false. Returns true only when exactly one row was
     * updated.
     */
    public static boolean updateCheckResult(SolutionAccess_Impl impl, final long solutionId, final long lastModifiedTime, JSONObject checkState, Date lastCheckTime, Long checkTime) {
        // The sequenceId condition is the guard: a row edited since the check began has a higher
        // sequenceId and yields no cursor row.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SolutionData WHERE id = ? AND sequenceId = ?", 2);
        // The caller's lastModifiedTime is compared with the sequenceId column, the counter the
        // readers load into sequenceId. Both are bound as longs, id at position 1 and the expected
        // counter at position 2.
        query.bindLong(1, solutionId);
        query.bindLong(2, lastModifiedTime);
        final RoomDatabase database = impl.database;
        database.assertNotSuspendingTransaction();
        final Cursor cursor = database.query(query, null);
        final SolutionData data;
        try {
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int sequenceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sequenceId");
            final int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version");
            final int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int updateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "update");
            final int componentsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "components");
            final int contentsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contents");
            final int tasksIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tasks");
            final int syncDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "syncData");
            final int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            final int checkStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "checkState");
            final int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            final int refreshTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "refreshTime");
            final int checkTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "checkTime");
            final int firstInstallTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_firstInstallTime");
            final int lastSyncTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_lastSyncTime");
            final int lastModifyTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_lastModifyTime");
            final int lastCheckTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_lastCheckTime");
            final int signingInfoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_signingInfo");
            // moveToFirst returns false when no row has this id, and also when the row's
            // sequenceId has moved on. Both cases leave data null, and the method then returns
            // false without writing.
            if (cursor.moveToFirst()) {
                final long id = cursor.getLong(idIndex);
                final String name = cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex);
                final SolutionData.SolutionDetails details;
                // Same rule as the other readers: details is null only when all five details_
                // columns are NULL.
                if (cursor.isNull(firstInstallTimeIndex) && cursor.isNull(lastSyncTimeIndex) && cursor.isNull(lastModifyTimeIndex)
                        && cursor.isNull(lastCheckTimeIndex) && cursor.isNull(signingInfoIndex)) {
                    details = null;
                } else {
                    final Date firstInstallTime = GenericConverters.epochMillisToDate(cursor.isNull(firstInstallTimeIndex) ? null : cursor.getLong(firstInstallTimeIndex));
                    details = new SolutionData.SolutionDetails(firstInstallTime);
                    details.lastSyncTime = GenericConverters.epochMillisToDate(cursor.isNull(lastSyncTimeIndex) ? null : cursor.getLong(lastSyncTimeIndex));
                    details.lastModifyTime = GenericConverters.epochMillisToDate(cursor.isNull(lastModifyTimeIndex) ? null : cursor.getLong(lastModifyTimeIndex));
                    details.lastCheckTime = GenericConverters.epochMillisToDate(cursor.isNull(lastCheckTimeIndex) ? null : cursor.getLong(lastCheckTimeIndex));
                    details.signingInfo = GenericConverters.parseJson(cursor.isNull(signingInfoIndex) ? null : cursor.getString(signingInfoIndex));
                }
                // This inline mapping mirrors the readers above. A column added to SolutionData
                // and to DataUpdateAdapter but not read here would be written back as NULL by the
                // update below.
                data = new SolutionData(id, name);
                data.sequenceId = cursor.getLong(sequenceIdIndex);
                if (cursor.isNull(versionIndex)) {
                    data.version = null;
                } else {
                    data.version = cursor.getString(versionIndex);
                }
                data.description = GenericConverters.parseJson(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
                data.update = GenericConverters.parseJson(cursor.isNull(updateIndex) ? null : cursor.getString(updateIndex));
                data.components = GenericConverters.parseJson(cursor.isNull(componentsIndex) ? null : cursor.getString(componentsIndex));
                data.contents = GenericConverters.parseJson(cursor.isNull(contentsIndex) ? null : cursor.getString(contentsIndex));
                data.tasks = GenericConverters.parseJson(cursor.isNull(tasksIndex) ? null : cursor.getString(tasksIndex));
                data.syncData = GenericConverters.parseJson(cursor.isNull(syncDataIndex) ? null : cursor.getString(syncDataIndex));
                data.flags = cursor.getInt(flagsIndex);
                data.checkState = GenericConverters.parseJson(cursor.isNull(checkStateIndex) ? null : cursor.getString(checkStateIndex));
                data.state = SolutionData.TypeConverters.toSolutionState(cursor.isNull(stateIndex) ? null : cursor.getString(stateIndex));
                if (cursor.isNull(refreshTimeIndex)) {
                    data.refreshTime = null;
                } else {
                    data.refreshTime = cursor.getLong(refreshTimeIndex);
                }
                if (cursor.isNull(checkTimeIndex)) {
                    data.checkTime = null;
                } else {
                    data.checkTime = cursor.getLong(checkTimeIndex);
                }
                data.details = details;
            } else {
                data = null;
            }
        } finally {
            // The cursor is closed and the query released before the write, so no read cursor is
            // open during the transaction in updateDataRecords.
            cursor.close();
            query.release();
        }
        if (data != null) {
            // With a checkState payload, the row is also updated from it and re-queued like an
            // edit: counter plus one (7 becomes 8), state SYNCING, refreshTime set. Without a
            // payload, only checkTime and lastCheckTime change and the counter stays.
            if (checkState != null) {
                // Applying the payload also bumps the counter. With 7 stored and passed in, this
                // path writes 8, so a repeat call that again passes 7 finds no row and returns
                // false.
                data.updateFromJson(checkState);
                ++data.sequenceId;
                data.state = SolutionData.SolutionState.SYNCING;
                data.refreshTime = SystemClock.elapsedRealtime();
                // The stored checkState is the nested "checkState" object, not the whole payload.
                // optJSONObject gives null if that key is absent or not an object.
                data.checkState = checkState.optJSONObject("checkState");
            }
            // checkTime and lastCheckTime are always overwritten, null arguments included. A null
            // checkTime clears checkTime.
            data.checkTime = checkTime;
            data.details.lastCheckTime = lastCheckTime;
            // The write is the full-row UPDATE. Every field read above goes back unchanged except
            // sequenceId, state, refreshTime, checkState, checkTime, lastCheckTime and whatever
            // the payload changed.
            if (1 == impl.updateDataRecords(data)) {
                // saveSolution and addName run only when the content changed through a checkState
                // payload.
                if (checkState != null) {
                    impl.saveSolution(data);
                    impl.addName(data.name);
                }
                // true means the row was written, whether or not a payload was applied.
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every row with the given name, under the same name filter as insertFromJson. addName
     * runs only if at least one row was removed.
     */
    public static void deleteByName(SolutionAccess_Impl impl, JSONObject solutionIdName, boolean skipAdmin) {
        final Object nameValue = solutionIdName.opt("name");
        final String suitName = nameValue instanceof String ? (String) nameValue : null;
        if (suitName == null || (!skipAdmin && SolutionData.isNullOrAdapi(suitName))) {
            return;
        }
        final RoomDatabase database = impl.database;
        database.assertNotSuspendingTransaction();
        final SharedSQLiteStatement stmt = impl.__preparedStmtOfDeleteDataByName;
        // acquire hands out the shared compiled statement, or a fresh one if the shared one is in
        // use. Either way it must go back through release.
        final SupportSQLiteStatement statement = stmt.acquire();
        // suitName cannot be null at this point, which bindString requires.
        statement.bindString(1, suitName);
        int deleted;
        try {
            // beginTransaction sits inside the outer try, so release still runs if starting the
            // transaction throws.
            database.beginTransaction();
            try {
                // executeUpdateDelete returns the number of rows removed. Two rows named "x" give
                // 2, and a name with no rows gives 0.
                deleted = statement.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            // Runs even when the delete throws; this is the only place the shared statement is
            // passed back.
            stmt.release(statement);
        }
        // Zero means no row matched the name, and addName is then skipped.
        if (deleted > 0) {
            // addName receives the requested name, not a value read from a deleted row.
            impl.addName(suitName);
        }
    }

    /**
     * Re-queues an existing solution by name: counter plus one, state SYNCING, refreshTime set.
     * Returns the row as JSON, or null under the same conditions as updateFromJson.
     */
    public static JSONObject restartCheck(SolutionAccess_Impl impl, JSONObject solutionIdName, boolean skipAdmin) {
        final Object nameValue = solutionIdName.opt("name");
        final String suitName = nameValue instanceof String ? (String) nameValue : null;
        if (suitName == null || (!skipAdmin && SolutionData.isNullOrAdapi(suitName))) {
            return null;
        }
        // Unlike updateFromJson, no JSON beyond the name is applied here. Only the counter, state,
        // queue fields and possibly checkState change.
        SolutionData data = impl.getSolutionByName(suitName);
        if (data != null) {
            // Bumping sequenceId makes any pending updateCheckResult, or sync result through
            // UpdateSyncStateStatement, that still carries the old value match no row.
            ++data.sequenceId;
            data.state = SolutionData.SolutionState.SYNCING;
            data.refreshTime = SystemClock.elapsedRealtime();
            // checkState and checkTime are cleared only when the row has an update object. Such a
            // row then has checkTime NULL, update non-null and checkState NULL, which makes it a
            // target of SetCheckTimeOfUncheckedStatement. Without an update object, both fields
            // keep their values.
            if (data.update != null) {
                data.checkState = null;
                data.checkTime = null;
            }
            // updateDataRecords writes the whole row, so checkState and checkTime, when cleared
            // above, are stored as NULL.
            if (1 == impl.updateDataRecords(data)) {
                impl.saveSolution(data);
                impl.addName(data.name);
                return data.toJson(impl);
            }
        }
        // Also reached when the name has no row or the write changed no row. No save or addName
        // happens then.
        return null;
    }

    /**
     * Lists every SolutionSummary row as JSON, ordered by name without regard to ASCII case. With
     * asRoot true nothing is filtered; otherwise names that isNullOrAdapi accepts are dropped.
     */
    public static JSONArray listSummaries(SolutionAccess_Impl impl, JSONObject which, boolean asRoot) {
        final JSONArray answer = new JSONArray();
        final boolean unrestricted = asRoot;
        // Zero bind arguments: the query reads the whole SolutionSummary set with no LIMIT,
        // ordered by name with NOCASE.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SolutionSummary ORDER BY name COLLATE NOCASE ASC", 0);
        final RoomDatabase database = impl.database;
        database.assertNotSuspendingTransaction();
        final Cursor cursor = database.query(query, null);
        final int count;
        final SolutionSummary[] summaries;
        try {
            final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            final int sequenceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sequenceId");
            final int versionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "version");
            final int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
            final int updateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "update");
            final int syncDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "syncData");
            final int flagsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
            final int checkStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "checkState");
            final int stateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "state");
            final int firstInstallTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_firstInstallTime");
            final int lastSyncTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_lastSyncTime");
            final int lastModifyTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_lastModifyTime");
            final int lastCheckTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_lastCheckTime");
            final int signingInfoIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details_signingInfo");
            // The count taken here bounds the second loop. All rows are copied out before the
            // cursor closes, and JSON is built only afterwards.
            count = cursor.getCount();
            summaries = new SolutionSummary[count];
            int index = 0;
            while (cursor.moveToNext()) {
                cursor.getLong(idIndex);
                final String name = cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex);
                cursor.getLong(sequenceIdIndex);
                final String version = cursor.isNull(versionIndex) ? null : cursor.getString(versionIndex);
                final JSONObject description = GenericConverters.parseJson(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
                final JSONObject update = GenericConverters.parseJson(cursor.isNull(updateIndex) ? null : cursor.getString(updateIndex));
                final JSONObject syncData = GenericConverters.parseJson(cursor.isNull(syncDataIndex) ? null : cursor.getString(syncDataIndex));
                // flags is kept whole here. Only bit 0 reaches the output, as allowUserEdit.
                final int flags = cursor.getInt(flagsIndex);
                final JSONObject checkState = GenericConverters.parseJson(cursor.isNull(checkStateIndex) ? null : cursor.getString(checkStateIndex));
                final SolutionData.SolutionState state = SolutionData.TypeConverters.toSolutionState(cursor.isNull(stateIndex) ? null : cursor.getString(stateIndex));
                final SolutionSummary.SolutionSummaryDetails details;
                if (cursor.isNull(firstInstallTimeIndex) && cursor.isNull(lastSyncTimeIndex) && cursor.isNull(lastModifyTimeIndex)
                        && cursor.isNull(lastCheckTimeIndex) && cursor.isNull(signingInfoIndex)) {
                    details = null;
                } else {
                    final Date firstInstallTime = GenericConverters.epochMillisToDate(cursor.isNull(firstInstallTimeIndex) ? null : cursor.getLong(firstInstallTimeIndex));
                    final Date lastSyncTime = GenericConverters.epochMillisToDate(cursor.isNull(lastSyncTimeIndex) ? null : cursor.getLong(lastSyncTimeIndex));
                    final Date lastModifyTime = GenericConverters.epochMillisToDate(cursor.isNull(lastModifyTimeIndex) ? null : cursor.getLong(lastModifyTimeIndex));
                    final Date lastCheckTime = GenericConverters.epochMillisToDate(cursor.isNull(lastCheckTimeIndex) ? null : cursor.getLong(lastCheckTimeIndex));
                    final JSONObject signingInfo = GenericConverters.parseJson(cursor.isNull(signingInfoIndex) ? null : cursor.getString(signingInfoIndex));
                    // Unlike SolutionDetails, the summary details take all five values through the
                    // constructor.
                    details = new SolutionSummary.SolutionSummaryDetails(firstInstallTime, lastSyncTime, lastModifyTime, lastCheckTime, signingInfo);
                }
                // The summary keeps name, version, description, update, syncData, flags,
                // checkState, state and details. contents, components, tasks, refreshTime and
                // checkTime do not reach the output.
                summaries[index] = new SolutionSummary(name, version, description, update, syncData, flags, checkState, state, details);
                index++;
            }
        } finally {
            cursor.close();
            query.release();
        }
        for (int index = 0; index < count; index++) {
            final SolutionSummary item = summaries[index];
            if (item != null) {
                final String suitName = item.name;
                // With asRoot false, a name that isNullOrAdapi accepts is skipped, so the array
                // can be shorter than the row count.
                if (unrestricted || !SolutionData.isNullOrAdapi(suitName)) {
                    JSONObject entry;
                    try {
                        entry = new JSONObject();
                        // allowUserEdit is bit 0 of flags: flags 5 gives true, flags 4 gives
                        // false. putOpt leaves out any key whose value is null.
                        entry.put("name", suitName).putOpt("version", item.version)
                                .putOpt("description", item.description).putOpt("update", item.update)
                                .putOpt("syncData", item.syncData)
                                .putOpt("allowUserEdit", (item.flags & 1) != 0).putOpt("checkState", item.checkState)
                                .putOpt("state", item.state.name()).putOpt("details", item.details.toJson());
                    } catch (JSONException e) {
                        // On a JSONException the entry becomes null and is still appended, so the
                        // array keeps one element per row that passed the filter.
                        entry = null;
                    }
                    answer.put(entry);
                }
            }
        }
        // An empty summary set, or one where every name was filtered out, returns an empty array
        // rather than null.
        return answer;
    }
}
