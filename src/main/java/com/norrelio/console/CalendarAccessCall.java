package com.norrelio.console;

import com.norrelio.util.JsonStringFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar calls of CalendarManagerService's binder on the Room access. The flag lets
 * reserved ("adapi:") calendar names through: 0 update (getEventStart, POST schedule/calendars/update),
 * 1 insert (getEventNotes, .../insert), 2 list (getEventLocation, .../list), 3 delete
 * (getEventEnd, .../delete), 4 query by name (getEventTitle, .../query).
 */
public class CalendarAccessCall implements JsonStringFunction.FunctionOfJsonObjectEx<Boolean> {
    public final CalendarAccess access;
    public final int code;

    public CalendarAccessCall(final CalendarAccess access, final int code) {
        this.access = access;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject args, final Boolean allowReserved) throws JSONException {
        final CalendarAccess_Impl impl = (CalendarAccess_Impl) access;
        switch (code) {
            case 0:
                // findEvents: the calendar named in args, updated
                return CalendarAccess_Impl.updateFromJson(impl, args, allowReserved);
            case 1:
                // updateEvent: a new calendar
                return CalendarAccess_Impl.insertFromJson(impl, args, allowReserved);
            case 2:
                // getEventsByDate: every calendar
                return CalendarAccess_Impl.listSummaries(impl, args, allowReserved);
            case 3:
                // removeEvent: nothing comes back
                CalendarAccess_Impl.deleteFromJson(impl, args, allowReserved);
                return null;
            case 4: {
                // addEvent: the calendar with its ical source, or null when there is none by that
                // name
                final Object nameValue = args.opt("name");
                final String name = (nameValue instanceof String) ? (String) nameValue : null;
                if (name == null || (!allowReserved && CalendarData.isReserved(name))) {
                    return null;
                }
                final CalendarData data = impl.findByName(name);
                return (data == null) ? null : data.toJson();
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
