package com.norrelio.console;

import com.norrelio.util.JsonStringFunction;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserManagerService's JSON calls on the users (/v2/security/users), chosen by code. 0 hashUserId:
 * deletes the user named by "name". 1 encodeUserId: adds the user named by "name" (with the
 * password or auth of the argument, else none) and gives its JSON. 2 getUserToken ("update",
 * "admin"): changes the named user as UserData.updateFromJson describes and gives its JSON, or
 * null. 3 getUserRole ("query"): the named user's JSON, or null. 4 getUserName ("list"): the
 * users' names.
 */
public final class UserAccessCall implements JsonStringFunction.FunctionOfJsonObject {
    public final UserAccess access;
    public final int code;

    public UserAccessCall(final UserAccess access, final int code) {
        this.access = access;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject args) throws JSONException {
        final UserAccess_Impl impl = (UserAccess_Impl) access;
        switch (code) {
            case 0:
                UserAccess_Impl.deleteFromJson(impl, args);
                return null;
            case 1: {
                final String name = args.getString("name");
                if (impl.getUserByName(name) != null) {
                    throw new IllegalArgumentException("user exists: " + name);
                }
                final UserData user = new UserData(name);
                user.authColumns.reset(null, new Date());
                user.updateFromJson(args);
                impl.addUsers(user);
                return impl.getUserByName(name).toJson();
            }
            case 2:
                return UserAccess_Impl.updateFromJson(impl, args);
            case 3: {
                final UserData user = impl.getUserByName(args.getString("name"));
                if (user == null) {
                    return null;
                }
                final JSONObject json = user.toJson();
                impl.syncAdminAuth(json);
                return json;
            }
            case 4:
                return UserAccess_Impl.getUserSummaries(impl);
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
