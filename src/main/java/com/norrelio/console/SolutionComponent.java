/*
 * Models one component row of a solution: its identity, JSON definition parameters, install
 * progress state and persisted task state. It also holds the rules for which task-state keys may
 * move to a replacement row. TypeConverters turns stored text back into a ComponentState, and
 * preservedGroups lists the key groups that saveSolution checks.
 */
package com.norrelio.console;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SolutionComponent {
    public static abstract class TypeConverters {
        /**
         * Returns null both for null input and for text that names no constant, since valueOf's
         * IllegalArgumentException is swallowed.
         */
        public static ComponentState toComponentState(String value) {
            ComponentState result = null;
            try {
                result = (value != null) ? ComponentState.valueOf(value) : null;
            } catch (IllegalArgumentException ignored) {
            }
            return result;
        }
    }

    public enum ComponentState {
        PENDING,
        ERROR,
        DOWNLOADING,
        DOWNLOAD_PAUSED,
        DOWNLOAD_PENDING,
        DOWNLOAD_FAILED,
        VERIFYING,
        VERIFY_FAILED,
        VERIFY_FAILED_CONFLICT,
        VERIFY_FAILED_DOWNGRADE,
        VERIFY_FAILED_CHECKSUM,
        VERIFY_FAILED_INVALID,
        UNINSTALLING,
        UNINSTALL_FAILED,
        INSTALLING,
        INSTALL_FAILED,
        INSTALLED
    }

    public final long id;


    /**
     * saveSolution passes the owning solution's id here.
     */
    public final Long dataId;


    public ComponentState state;


    public int result;


    public String sessionId;


    public final String name;


    public final JSONObject params;


    /**
     * Mutable JSON state kept between saves; saveSolution moves keys out of it into a replacement
     * component.
     */
    public JSONObject taskState;

    public SolutionComponent(long id, Long dataId, String name, JSONObject params) {
        this.id = id;
        this.dataId = dataId;
        this.name = name;
        this.params = params;
    }

    /**
     * The preserved keys of a persisted state are carried over when all compared
     * definition keys are equal.
     */
    public static class PersistableTaskStateGroup {
        public final List<String> preservedKeys;
        public final List<String> comparedKeys;

        public PersistableTaskStateGroup(List<String> preservedKeys, List<String> comparedKeys) {
            this.preservedKeys = preservedKeys;
            this.comparedKeys = comparedKeys;
        }
    }

    /**
     * Two groups. Archive location and calendar name move only when type, link, mimeType, etag,
     * checksum and checksumAlgorithm all match. lastPackageUpdateTime moves only when packageName
     * matches. Both the outer and inner lists are unmodifiable.
     */
    public static final List<PersistableTaskStateGroup> preservedGroups;

    static {
        ArrayList<PersistableTaskStateGroup> groups = new ArrayList<>();
        groups.add(new PersistableTaskStateGroup(

                Collections.unmodifiableList(Arrays.asList(
                        "archiveContentUri",
                        "archiveFilePath", "calendarName")),

                Collections.unmodifiableList(Arrays.asList(
                        "type",
                        "link", "mimeType", "etag", "checksum", "checksumAlgorithm"))));

        groups.add(new PersistableTaskStateGroup(

                Collections.unmodifiableList(Arrays.asList(
                        "lastPackageUpdateTime")),

                Collections.unmodifiableList(Arrays.asList("packageName"))));
        preservedGroups = Collections.unmodifiableList(groups);
    }

}
