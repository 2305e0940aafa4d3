/*
 * Answers POST /tailoring/<action> by asking the signage service's preference manager for data and
 * returning it as JSON. invokeApi splits the path into segments and requires exactly one. It may
 * read a JSON request body and passes it on as text. "list" is the only action, and writeResponse
 * maps any thrown exception to an HTTP status.
 */
package com.norrelio.adapi.servlet;

import android.os.RemoteException;

import com.google.common.io.ByteStreams;
import com.norrelio.adapi.IPreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherTailoringServlet extends LauncherServlet
{
    @Override
    public final Object invokeApi(HttpServletRequest request) throws RemoteException, JSONException
    {
        List<String> segments = Collections.emptyList();
        String pathInfo = request.getPathInfo();

        if (pathInfo != null)
        {
            int pathLength = pathInfo.length();
            // E.g. "/list/" loses its leading and trailing slash and splits into [list]. "/a/b"
            // gives two segments, "/list//" gives [list, ""], and "/" leaves the list empty; all
            // three are rejected with 400.
            int pos = pathInfo.startsWith("/") ? 1 : 0;
            if (pos < pathLength)
            {
                if (pathInfo.endsWith("/"))
                    --pathLength;
                pathInfo = pathInfo.substring(pos, pathLength);
                segments = Collections.unmodifiableList(Arrays.asList(pathInfo.split("/", -1)));
            }
        }

        if (1 != segments.size())
            throw new IllegalArgumentException();

        // A missing service throws IllegalStateException, which writeResponse reports as 500.
        if (null == this.signageService)
            throw new IllegalStateException();

        IPreferenceManager prefManager = this.signageService.getPreferenceManager();

        JSONObject jsonInput = null;

        try
        {
            // The body is read only when the content type is exactly application/json, and at most
            // 16384 bytes of it are read. An unreadable or malformed body just leaves jsonInput
            // null.
            if ("application/json".equals(request.getContentType()))
            {
                String encoding = request.getCharacterEncoding();
                byte[] bytes = ByteStreams.toByteArray(
                        ByteStreams.limit(request.getInputStream(), 16384L));
                if (null == encoding)
                    encoding = "UTF-8";
                jsonInput = new JSONObject(new String(bytes, encoding));
            }
        }
        catch (Exception ignored) {}

        String inputArg = jsonInput != null ? jsonInput.toString() : null;

        switch (segments.get(0))
        {
            case "list":
            {
                String json = prefManager.getStringValue(4, inputArg);
                JSONObject jsonOutput = new JSONObject(json);

                ArrayList<String> keys = new ArrayList<String>();
                for (Iterator<String> it = jsonOutput.keys(); it.hasNext();)
                    keys.add(it.next());

                // Keys are copied first so the object is not changed while its key iterator is in
                // use. Each string value that parses as a JSON object is replaced by that object,
                // e.g. "{\"a\":1}" becomes {"a":1}; other strings stay as they are.
                for (String key : keys)
                {
                    Object obj = jsonOutput.get(key);
                    if (obj instanceof String)
                    {
                        try
                        {
                            jsonOutput.put(key, new JSONObject((String) obj));
                        }
                        catch (JSONException ignored) {}
                    }
                }

                return jsonOutput;
            }
        }

        throw new IllegalArgumentException();
    }
}
