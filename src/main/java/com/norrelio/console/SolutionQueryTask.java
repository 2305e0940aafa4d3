package com.norrelio.console;

import com.norrelio.util.JsonStringFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The solution calls of SolutionManagerService's binder on the Room access. The flag lets
 * reserved ("adapi:") solution names through: 0 query by name (queryWithFlag, POST
 * app/solutions/query), 1 insert (loadWithFlag, .../insert), 2 delete (readWithFlag,
 * .../delete), 3 sync again (applyWithFlag, .../sync), 4 list (fetchWithFlag, .../list),
 * 5 update (checkWithFlag, .../update).
 */
public class SolutionQueryTask implements JsonStringFunction.FunctionOfJsonObjectEx<Boolean> {
    public final SolutionAccess access;
    public final int code;

    public SolutionQueryTask(final SolutionAccess access, final int code) {
        this.access = access;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject args, final Boolean forUser) throws JSONException {
        final SolutionAccess_Impl impl = (SolutionAccess_Impl) access;
        switch (code) {
            case 0: {
                // the solution with its components, contents and component states, or null
                final Object nameValue = args.opt("name");
                final String name = (nameValue instanceof String) ? (String) nameValue : null;
                if (name == null || (!forUser && SolutionData.isNullOrAdapi(name))) {
                    return null;
                }
                final SolutionData data = impl.getSolutionByName(name);
                return (data == null) ? null : data.toJson(impl);
            }
            case 1:
                return SolutionAccess_Impl.insertFromJson(impl, args, forUser);
            case 2:
                SolutionAccess_Impl.deleteByName(impl, args, forUser);
                return null;
            case 3:
                return SolutionAccess_Impl.restartCheck(impl, args, forUser);
            case 4:
                return SolutionAccess_Impl.listSummaries(impl, args, forUser);
            case 5:
                return SolutionAccess_Impl.updateFromJson(impl, args, forUser);
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
