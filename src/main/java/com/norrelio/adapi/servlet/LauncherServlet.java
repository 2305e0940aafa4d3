/*
 * Base servlet for the launcher web app: GET goes to openResource, POST to invokeApi, and OPTIONS
 * to an empty preflight reply, all through writeResponse. writeResponse adds CORS and cache
 * headers, runs the handler, and turns whatever it returns or throws into a status code, content
 * type and UTF-8 body. Subclasses override openResource or invokeApi; the defaults throw
 * UnsupportedOperationException, which becomes 501. init reads the Android context and signage
 * service from servlet-context attributes, and subclasses call super.init first so these fields
 * are set before they use them.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.MimeTypeMap;

import com.google.common.io.ByteStreams;
import com.norrelio.adapi.ISignageService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherServlet extends HttpServlet
{
    /**
     * Lets doGet and doPost pass openResource or invokeApi as a method reference; a null handler
     * means there is no content.
     */
    @FunctionalInterface
    public interface Handler
    {
        public Object handle(HttpServletRequest request)
                throws RemoteException, IOException, JSONException;
    }

    public static final MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();

    public Context context;
    public ISignageService signageService;

    public static void writeResponse(
            HttpServletRequest request, HttpServletResponse response,
            Handler handler, int ttl)
            throws IOException
    {
        // Records whether any CORS header was added, so Access-Control-Max-Age is sent only
        // alongside other CORS headers.
        boolean hasHeaders = false;

        if (request.getHeader("Origin") != null)
        {
            // Each CORS header is added only when its matching request header is present, and the
            // allowed values are fixed rather than copied from the request.
            response.setHeader("Access-Control-Allow-Origin", "*");
            hasHeaders = true;
        }

        if (request.getHeader("Access-Control-Request-Method") != null)
        {
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            hasHeaders = true;
        }

        if (request.getHeader("Access-Control-Request-Headers") != null)
        {
            response.setHeader("Access-Control-Allow-Headers", "Content-Type");
            hasHeaders = true;
        }

        // E.g. the OPTIONS path passes 86400, which gives "public, max-age=86400" and, on a
        // preflight, Access-Control-Max-Age: 86400. GET and POST pass 0 and get no-cache.
        if (ttl > 0)
        {
            if (hasHeaders)
                response.setHeader("Access-Control-Max-Age", String.valueOf(ttl));
            response.setHeader("Cache-Control", String.format("public, max-age=%d", ttl));
        }
        else
        {
            // Prevent browsers from caching any response:
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
        }

        Object content = null;

        if (handler != null)
        {
            try
            {
                // Any exception, checked or unchecked, becomes the content, so the type checks
                // below can map it to a status code.
                content = handler.handle(request);
            }
            catch (Exception e)
            {
                content = e;
            }
        }

        String contentText = null;
        int statusCode = HttpServletResponse.SC_OK; // 200
        String mimeType = "application/json";

        if (content instanceof JSONObject)
        {
            JSONObject json = (JSONObject) content;
            // An object with an "error" member is still sent as JSON but with status 400. Even
            // "error": null counts, because opt returns JSONObject.NULL for it.
            if (null != json.opt("error"))
                statusCode = HttpServletResponse.SC_BAD_REQUEST; // 400
            contentText = content.toString();
        }
        else if (content instanceof Boolean
                || content instanceof JSONArray
                || content == JSONObject.NULL)
        {
            contentText = content.toString();
        }
        else if (content instanceof String)
        {
            // A bare string is sent as a quoted JSON string literal, e.g. hi becomes "hi".
            contentText = JSONObject.quote((String) content);
        }
        else if (content instanceof Number)
        {
            try
            {
                // numberToString throws for NaN and infinities, which leaves contentText null for
                // the plain-text fallback below.
                contentText = JSONObject.numberToString((Number) content);
            }
            catch (JSONException ignored)
            {
            }
            if (contentText == null)
            {
                // NaNs or Infinity
                contentText = content.toString();
                mimeType = "text/plain";
            }
        }
        else if (content instanceof FileNotFoundException)
        {
            // This branch comes before the general Throwable branch, so a missing resource gives
            // 404 with an empty body instead of a JSON error.
            statusCode = HttpServletResponse.SC_NOT_FOUND; // 404
            mimeType = "text/plain";
            contentText = "";
        }
        else if (content instanceof Throwable)
        {
            // IllegalStateException and any other exception fall through to 500. The message is
            // the exception's toString, class name included, e.g.
            // {"error":{"message":"java.lang.IllegalArgumentException"}}.
            int code = (content instanceof IllegalArgumentException
                            ? HttpServletResponse.SC_BAD_REQUEST // 400
                            : content instanceof SecurityException
                                ? HttpServletResponse.SC_FORBIDDEN // 403
                                : content instanceof UnsupportedOperationException
                                    ? HttpServletResponse.SC_NOT_IMPLEMENTED // 501
                                    : HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
            statusCode = code;
            try
            {
                contentText = new JSONObject()
                        .put("error", new JSONObject().put("message", content.toString()))
                        .toString();
            }
            catch (JSONException ignored) {}
            if (contentText == null)
            {
                contentText = content.toString();
                mimeType = "text/plain";
            }
        }
        else if (content instanceof InputStream)
        {
            // The MIME type comes from the extension in the request URI, e.g. index.html gives
            // text/html. With no known extension, mimeType stays null and no Content-Type is set.
            String filename = request.getRequestURI();
            String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
            mimeType = mimeTypes.getMimeTypeFromExtension(extension);
            contentText = "";
        }
        else
        {
            if (content != null)
            {
                // Any other object is sent as plain text
                contentText = content.toString();
                mimeType = "text/plain";
            }
            else
            {
                // Null content, as on the OPTIONS path whose handler is null, gives 204.
                statusCode = HttpServletResponse.SC_NO_CONTENT; // 204
                contentText = "";
                mimeType  = "text/plain";
            }
        }

        response.setStatus(statusCode);

        if (mimeType != null)
            response.setContentType(mimeType);

        response.setCharacterEncoding("UTF-8");
        OutputStream out = response.getOutputStream();
        if (content instanceof InputStream)
        {
            // try-with-resources closes the handler's stream after the copy, even when writing
            // fails.
            try (InputStream in = (InputStream) content)
            {
                ByteStreams.copy(in, out);
            }
        }
        else if (contentText != null)
            out.write(contentText.getBytes("UTF-8"));
        out.flush();
    }


    @Override
    public void init(ServletConfig sc) throws ServletException
    {
        // Keep the configuration in the base servlet
        super.init(sc);

        // Either attribute may be absent, which leaves its field null; LauncherTailoringServlet
        // checks signageService for this case.
        this.context = (Context)
                sc.getServletContext().getAttribute("adapi.servlet.attr.ANDROID_CONTEXT");
        this.signageService = (ISignageService)
                sc.getServletContext().getAttribute("adapi.servlet.attr.SIGNAGE_SERVICE");
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        writeResponse(request, response, this::openResource, 0);
    }

    @Override
    public final void doOptions(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // Preflight replies carry a one-day (86400 s) cache lifetime and, having no handler, come
        // back as an empty 204.
        writeResponse(request, response, null, 86400);
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        writeResponse(request, response, this::invokeApi, 0);
    }

    /**
     * Default for servlets that serve no GET content; writeResponse answers it with 501.
     */
    public Object openResource(HttpServletRequest request) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public Object invokeApi(HttpServletRequest request) throws RemoteException, JSONException
    {
        throw new UnsupportedOperationException();
    }
}
