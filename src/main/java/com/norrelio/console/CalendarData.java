/*
 * Holds one calendar's identity, a fixed snapshot and editable fields, and converts the editable
 * part to and from JSON. updateFromJson changes only the keys present in its input and cleans the
 * event part through sanitizeEvent. toJson writes the event back through EventColumns.toJson.
 * Invalid priorities are dropped rather than stored.
 */
package com.norrelio.console;

import com.norrelio.adapi.android.IntentUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarData
{
    public static class EventColumns
    {
        public JSONObject defaultContent;
        public JSONObject defaultTask;
        public Integer defaultPriority;

        /**
         * putOpt skips nulls, so columns with nothing set give an empty object.
         */
        public final JSONObject toJson()
        {
            JSONObject obj = null;

            try
            {
                obj = new JSONObject().putOpt("defaultContent", defaultContent).putOpt("defaultTask", defaultTask).putOpt("defaultPriority", defaultPriority);
            }
            catch (JSONException ex)
            {
            }

            return obj;
        }
    }

    public static class Snapshot
    {
        public Date notBefore;
        public Date notAfter;
        public boolean aged;
        public boolean floating;
        public String timeZone;

        /**
         * Default snapshot: both bounds sit at the epoch and the snapshot is marked aged.
         */
        public Snapshot()
        {
            this.notAfter = this.notBefore = EPOCH;
            this.aged = true;
            this.floating = false;
            this.timeZone = null;
        }

    }
    
    public static final Date EPOCH = new Date(0);

    public final long id;

    public final long sequenceId;

    public final String name;

    public final Snapshot snapshot;

    public EventColumns event;

    public JSONObject syncData;

    public String ical;

    public CalendarData(long id, long sequenceId, String name, Snapshot snapshot)
    {
        this.id = id;
        this.sequenceId = sequenceId;
        this.name = name;
        this.snapshot = snapshot;
    }

    /**
     * Null, empty and "adapi:"-prefixed ids count as reserved.
     */
    public static boolean isReserved(String id)
    {
        return
            id == null || id.isEmpty() ||
            id.startsWith("adapi:");
    }

    /**
     * Rebuilds the event from the known keys only. The content intent goes through
     * IntentUtil.sanitizeIntent, and the task is kept only when it is a JSON object. Returns null
     * for null input.
     */
    public static JSONObject sanitizeEvent(JSONObject value)
    {
        JSONObject obj = null;

        if (value != null)
        {
            try
            {
                obj = new JSONObject()
                    .putOpt("defaultContent", IntentUtil.sanitizeIntent(value.optJSONObject("defaultContent")))
                    .putOpt("defaultTask", value.optJSONObject("defaultTask"));

                // Only priorities from 1 to 9 are kept
                Integer priority = null;
                Object p = value.opt("defaultPriority");

                // Non-numbers are dropped and numbers are truncated to int. For example, 4.7
                // becomes 4 and is kept, while 12 is dropped.
                if (p instanceof Number) {
                    int r = ((Number) p).intValue();
                    if (1 <= r && r <= 9)
                        priority = r;
                }

                obj.putOpt("defaultPriority", priority);
            }
            catch (JSONException ex)
            {
            }
        }

        return obj;
    }

    public final JSONObject toJson()
    {
        JSONObject json = null;

        try
        {
            json = new JSONObject();
            // An event with no fields set is left out entirely.
            JSONObject event = this.event == null ? null : this.event.toJson();
            json
                .put("name", name)
                .putOpt("ical", ical)
                .putOpt("event", event == null ? null : (event.length() > 0 ? event : null))
                .putOpt("syncData", syncData);
        }
        catch (JSONException ex)
        {
            json = null;
        }

        return json;
    }

    public final void updateFromJson(JSONObject obj)
    {
        if (obj == null)
            return;

        // A present but non-string ical value clears the stored text.
        if (obj.has("ical"))
        {
            Object icalColumn = obj.opt("ical");
            this.ical = icalColumn instanceof String ? (String)icalColumn : null;
        }

        if (obj.has("event"))
        {
            JSONObject json = sanitizeEvent(obj.optJSONObject("event"));
            EventColumns columns = new EventColumns();

            if (json != null)
            {
                columns.defaultContent = json.optJSONObject("defaultContent");
                columns.defaultTask = json.optJSONObject("defaultTask");

                // Zero stands for no priority. sanitizeEvent never keeps 0, so this check only
                // skips the absent case.
                int defaultPriority = json.optInt("defaultPriority", 0);
                if (defaultPriority != 0)
                    columns.defaultPriority = defaultPriority;
            }

            event = columns;
        }

        // A non-object value clears syncData.
        if (obj.has("syncData"))
            syncData = obj.optJSONObject("syncData");
    }
}
