/*
 * Defines the data access layer for solutions and their components. Abstract lookups return
 * solution records and component rows. saveSolution rebuilds a solution's component rows from the
 * JSON definitions it carries. While rebuilding, it reads the current rows through getComponents
 * and moves selected task state from a matching old row into the new one. It then writes what is
 * left back to the old row, detaches the old rows and inserts the new ones. The object must be a
 * SolutionAccess_Impl, whose database and prepared statements the save path uses directly.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SolutionAccess {

    /**
     * Set of names gathered by addName; it stays null until the first add, and as a HashSet it
     * stores a repeated name once.
     */
    public HashSet names = null;

    /**
     * Creates the set lazily on first use; the lock on this instance keeps two first calls from
     * each making a set and losing one name.
     */
    public final void addName(String name) {
        synchronized (this) {
            if (names != null) {
                names.add(name);
            } else {
                HashSet names = new HashSet();
                names.add(name);
                this.names = names;
            }
        }
    }


    public abstract SolutionData getSolution(long id);


    public abstract SolutionData getSolutionByName(String name);

    public abstract SolutionData[] getAllSolutions();

    public abstract SolutionData[] getActiveSolutions();

    public abstract SolutionComponent getComponent(long id);


    public abstract SolutionComponent[] getPendingComponents();


    public abstract SolutionComponent[] getComponents(long solutionId);

    public abstract SolutionComponent findComponent(long solutionId, String name);

    public abstract SolutionComponent[] getAllComponents();


    /**
     * Replaces the components of a solution. Persisted task state of an existing component
     * with the same name is carried over when its compared definition keys are unchanged.
     */
    public final void saveSolution(SolutionData solution) {
        // Current rows keyed by component name; if two rows share a name, the later one from
        // getComponents replaces the earlier.
        HashMap<String, SolutionComponent> existComponents = new HashMap<>();
        for (SolutionComponent component : getComponents(solution.id)) {
            existComponents.put(component.name, component);
        }
        ArrayList<SolutionComponent> componentList = new ArrayList<>();
        JSONObject componentDefs = solution.components;
        long solutionId = solution.id;
        // A solution with no component definitions still reaches the detach step below, so it ends
        // with no component rows.
        if (componentDefs != null) {
            Iterator<String> keys = componentDefs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject definition = componentDefs.optJSONObject(key);
                // Entries whose value is not a JSON object are skipped.
                if (definition != null) {
                    // New rows are built with id 0 and the solution id as dataId, and always start
                    // PENDING with result 100, whatever the old row's state was.
                    SolutionComponent component = new SolutionComponent(0L, solutionId, key, definition);
                    component.state = SolutionComponent.ComponentState.PENDING;
                    component.result = 100;

                    SolutionComponent existComponent = existComponents.get(key);
                    // The labelled block lets a JSONException abandon all transfer for this
                    // component; the third test always passes for a freshly built component, since
                    // the constructor leaves taskState null.
                    transferState:
                    if (existComponent != null
                            && existComponent.taskState != null
                            && component.taskState == null) {

                        JSONObject transferedState = new JSONObject();
                        for (SolutionComponent.PersistableTaskStateGroup group : SolutionComponent.preservedGroups) {

                            // A group transfers only if every compared key has the same string in
                            // both definitions; optString gives an empty string for a missing key,
                            // so a key absent from both counts as equal. Example: if type, link,
                            // mimeType, etag, checksum and checksumAlgorithm match but packageName
                            // changes, the first group transfers and the second does not.
                            boolean transfer = true;
                            for (String name : group.comparedKeys) {
                                String existValue = existComponent.params.optString(name);
                                String newValue = component.params.optString(name);
                                if (!existValue.equals(newValue)) {
                                    transfer = false;
                                    break;
                                }
                            }
                            if (!transfer) {
                                continue;
                            }

                            try {
                                // putOpt skips null values, so preserved keys missing from the old
                                // state are not copied.
                                for (String name : group.preservedKeys) {
                                    Object value = existComponent.taskState.opt(name);
                                    transferedState.putOpt(name, value);
                                }
                            } catch (JSONException ignored) {
                                // Leaves the whole transfer block and drops any keys gathered so
                                // far; the new component is still added with no task state, and
                                // the old row is not rewritten.
                                break transferState;
                            }
                        }

                        // When something moved, the moved keys are removed from the old state and
                        // only the rest is written back to the old row. Example: old state
                        // {archiveFilePath, lastPackageUpdateTime} with only the first group
                        // matching gives the new row {archiveFilePath} and leaves
                        // {lastPackageUpdateTime} on the old row.
                        if (transferedState.length() > 0) {
                            Iterator<String> it = transferedState.keys();
                            while (it.hasNext()) {
                                existComponent.taskState.remove(it.next());
                            }

                            component.taskState = transferedState;

                            // Store the remaining persisted state of the existing component
                            JSONObject persistedState = existComponent.taskState;
                            // The cast throws ClassCastException unless this object is a
                            // SolutionAccess_Impl.
                            SolutionAccess_Impl impl = (SolutionAccess_Impl) this;
                            RoomDatabase database = impl.database;
                            database.assertNotSuspendingTransaction();
                            SharedSQLiteStatement updateStatement = impl.__preparedStmtOfUpdateComponentTaskState;
                            SupportSQLiteStatement statement = updateStatement.acquire();
                            String value = GenericConverters.jsonToString(persistedState);
                            if (value == null) {
                                statement.bindNull(1);
                            } else {
                                statement.bindString(1, value);
                            }
                            // Parameter 1 is the serialized remaining state and parameter 2 the
                            // old row's id.
                            statement.bindLong(2, existComponent.id);
                            try {
                                database.beginTransaction();
                                try {
                                    statement.executeUpdateDelete();
                                    database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }
                            } finally {
                                // The statement goes back to the shared pool even if the update
                                // throws.
                                updateStatement.release(statement);
                            }
                        }
                    }
                    componentList.add(component);
                }
            }
        }

        // Detach the previous components of this solution
        SolutionAccess_Impl impl = (SolutionAccess_Impl) this;
        RoomDatabase database = impl.database;
        database.assertNotSuspendingTransaction();
        SharedSQLiteStatement detachStatement = impl.__preparedStmtOfDetachComponents;
        SupportSQLiteStatement statement = detachStatement.acquire();
        statement.bindLong(1, solutionId);
        try {
            // Each write here runs in its own transaction, so the task-state updates, the detach
            // and the insert commit separately.
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            detachStatement.release(statement);
        }

        // The insert is skipped when no definition produced a component; the detach has already
        // run by then.
        if (!componentList.isEmpty()) {
            SolutionComponent[] components = componentList.toArray(new SolutionComponent[0]);
            database.assertNotSuspendingTransaction();
            database.beginTransaction();
            try {
                // All new rows are inserted in one call inside one transaction.
                impl.componentInsertAdapter.insertAndReturnIdsArray(components);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
