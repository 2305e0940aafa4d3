/*
 * Base servlet for a JSON web API. doGet and doPost both wrap each call in a NorreLioRequest,
 * which reads the access token, the query string and the body, and then pass it to the subclass's
 * handleRequest. Subclasses pick a function from the single path segment, check the token with
 * hasAccessToken and answer through the send methods, which set no-cache headers and write JSON. A
 * failure while parsing or handling becomes a JSON object holding only an error message, and
 * writeResponse answers that with status 400. init must run first, because it supplies the Android
 * context and signage service that handlers read.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.console.AuthenticationService;

import java.net.URLDecoder;
import java.util.Collections;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdapiServlet extends HttpServlet {
    public enum Family {
        UNKNOWN_FAMILY,
        NorrelioXA1,
        NorrelioCX1,
        NorrelioXN1,
        UNKNOWN_ADAPI
    }

    public static Family family = null;
    public Context context = null;
    public ISignageService signageService = null;
    public String tag = "AdapiServlet";

    static {
        // A null family string maps to UNKNOWN_FAMILY, each of the three known strings maps to its
        // own constant, and any other string maps to UNKNOWN_ADAPI.
        family = BuildCompat.ADAPI.family == null ? Family.UNKNOWN_FAMILY : (BuildCompat.ADAPI.family.equals("AML8726M3-ADAPI") ? Family.NorrelioXA1 : (BuildCompat.ADAPI.family.equals("RK3188-ADAPI") ? Family.NorrelioCX1 : (BuildCompat.ADAPI.family.equals("RK3288-ADAPI") ? Family.NorrelioXN1 : Family.UNKNOWN_ADAPI)));
    }

    public AdapiServlet() {
        // Uses the concrete subclass name as the log tag, so a CalendarServlet logs under
        // CalendarServlet.
        this.tag = this.getClass().getSimpleName();
    }

    /**
     * Holds the authentication service's monitor while it scans every stored token entry, and
     * returns true on the first one whose m_accesstoken equals the given token.
     * String.equals(null) is false, so a request without a token never matches.
     */
    public static boolean hasAccessToken(String token) {
        AuthenticationService authenticationService = (AuthenticationService) ManagerFactory.getAuthenticationManager();
        synchronized (authenticationService) {
            for (Object entry : authenticationService.accessTokens.entrySet()) {
                if (((IAuthenticationManager.AccesstokenInfo) ((Map.Entry) entry).getValue()).m_accesstoken.equals(token)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Called once per request, and only after parsing succeeded. It must send the response itself;
     * doPost turns any exception it throws into a JSON error.
     */
    public abstract void handleRequest(NorreLioRequest adeaRequest) throws Exception;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Both fields stay null when the servlet context lacks these attributes, and subclasses
        // dereference context inside handleRequest.
        this.context = (Context) servletConfig.getServletContext().getAttribute("adapi.servlet.attr.ANDROID_CONTEXT");
        this.signageService = (ISignageService) servletConfig.getServletContext().getAttribute("adapi.servlet.attr.SIGNAGE_SERVICE");
    }

    /**
     * Answers CORS preflight requests only when an Origin header is present. It allows any origin
     * and the three methods, lets browsers cache the answer for 86400 seconds (one day), and
     * echoes back the request headers that were asked for. No body is written.
     */
    @Override
    public final void doOptions(HttpServletRequest request, HttpServletResponse response) {
        if (request.getHeader("origin") != null) {
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            if (request.getHeader("Access-Control-Request-Headers") != null) {
                String requestHeaders = request.getHeader("Access-Control-Request-Headers");
                response.setHeader("Access-Control-Allow-Headers", requestHeaders);
            }
        }
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) {
        // GET and POST share one path, so a function can be called either way; a GET without a
        // content type gets an empty JSON body.
        this.doPost(request, response);
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) {
        NorreLioRequest adeaRequest = new NorreLioRequest(request, response);
        if (adeaRequest.parseError != null) {
            adeaRequest.sendError("Exception: " + adeaRequest.parseError.getMessage());
            return;
        }
        try {
            this.handleRequest(adeaRequest);
        } catch (ServletException servletException) {
            adeaRequest.setNoCacheHeaders();
            adeaRequest.sendError("Exception: " + servletException.getMessage());
        } catch (Exception exception) {
            Log.e(this.tag, "unable to handle request", exception);
            adeaRequest.setNoCacheHeaders();
            adeaRequest.sendError("Exception: " + exception.getMessage());
        }
    }

    /**
     * An inner class rather than a static one, because it needs the outer servlet for its log tag.
     * It holds the parsed request and the ways to answer it.
     */
    public class NorreLioRequest {
        /**
         * An empty JSON object when there is no content type, a form, an unsupported type or a
         * parse error. It is null for an empty JSON body or a multipart request.
         */
        public JSONObject body = null;
        /**
         * Set only for multipart/form-data, where handlers read the parts from this iterator
         * instead of body.
         */
        public FileItemIterator fileItems = null;
        public final HttpServletRequest request;
        public final HttpServletResponse response;
        public String accessToken = null;
        public HashMap queryParams = null;
        /**
         * When true, setNoCacheHeaders adds no-store to Cache-Control, so it must be set before
         * sending.
         */
        public boolean noStore = false;
        public Exception parseError = null;

        public NorreLioRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
            this.request = httpServletRequest;
            this.response = httpServletResponse;
            try {
                if (this.request == null) {
                    Log.e(AdapiServlet.this.tag, "Request missed");
                }
                // the access token comes from the Authorization header, else from the query string
                String authorization = httpServletRequest.getHeader("Authorization");
                if (authorization != null) {
                    // matches() needs the whole header to fit the pattern. "Bearer abc" yields
                    // "abc", while "Bearer a b" or "bearer abc" yields nothing, and the
                    // access_token query parameter is tried next.
                    Matcher matcher = Pattern.compile("Bearer\\s(\\S+)").matcher(authorization);
                    if (matcher.matches()) {
                        this.accessToken = matcher.group(1);
                    }
                }
                this.parseQueryParams();
                if (this.accessToken == null && this.queryParams != null) {
                    this.accessToken = (String) this.queryParams.get("access_token");
                }
                // Content types are lowercased and matched by substring, so "application/json;
                // charset=utf-8" takes the JSON branch.
                if (httpServletRequest.getContentType() == null) {
                    this.body = new JSONObject();
                } else if (httpServletRequest.getContentType().toLowerCase().contains("application/json")) {
                    this.readJsonBody();
                } else if (httpServletRequest.getContentType().toLowerCase().contains("application/x-www-form-urlencoded")) {
                    this.body = new JSONObject();
                    Enumeration enumeration = httpServletRequest.getParameterNames();
                    while (enumeration.hasMoreElements()) {
                        String name = (String) enumeration.nextElement();
                        // getParameter returns the first value, so a repeated form field keeps
                        // only that first value.
                        String value = httpServletRequest.getParameter(name);
                        this.body.put(name, value);
                    }
                } else if (httpServletRequest.getContentType().toLowerCase().contains("multipart/form-data")) {
                    this.fileItems = new ServletFileUpload(new DiskFileItemFactory()).getItemIterator(httpServletRequest);
                    if (this.fileItems == null) {
                        Log.e(AdapiServlet.this.tag, "parse failed or data missed");
                    }
                } else {
                    Log.w(AdapiServlet.this.tag, "Unsupported Content-Type");
                    this.body = new JSONObject();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                this.parseError = exception;
                try {
                    this.body = new JSONObject();
                } catch (Exception ignored) {
                }
            }
            // Runs whatever the parse outcome, so even error replies are UTF-8 and carry the CORS
            // origin header.
            this.response.setCharacterEncoding("UTF-8");
            if (httpServletRequest != null && httpServletRequest.getHeader("origin") != null) {
                this.response.setHeader("Access-Control-Allow-Origin", "*");
            }
        }

        /**
         * Returns a name only when the path has exactly one segment: "/setTime" gives "setTime".
         * "/a/b", "/" or no path logs a warning and gives "", which handlers reject as not
         * supported.
         */
        public final String getFunctionName() {
            List list = this.getPathSegments();
            if (list.size() == 1) return (String) list.get(0);
            String message = "cannot resolve function name, pathInfo = \"" + this.request.getPathInfo() + "\", requestURI = \"" + this.request.getRequestURI() + "\"";
            Log.w(AdapiServlet.this.tag, message);
            return "";
        }

        public final List getPathSegments() {
            ArrayList arrayList = new ArrayList();
            String pathInfo = this.request.getPathInfo();
            if (pathInfo != null) {
                int length = pathInfo.length();
                // Strips one leading and one trailing slash. split with limit -1 keeps empty
                // segments, so "/a//b/" becomes ["a", "", "b"] and "//" becomes [""].
                int start = pathInfo.startsWith("/") ? 1 : 0;
                if (start < length) {
                    int end = pathInfo.endsWith("/") ? length - 1 : length;
                    return Collections.unmodifiableList(Arrays.asList(pathInfo.substring(start, end).split("/", -1)));
                }
            }
            return Collections.emptyList();
        }

        /**
         * True when the remote address is the wildcard address, a loopback address, or an address
         * assigned to one of this device's own network interfaces. Any lookup failure gives false.
         */
        public final boolean isLocalClient() {
            boolean local = false;
            try {
                InetAddress inetAddress = InetAddress.getByName(this.request.getRemoteAddr());
                boolean anyLocal = inetAddress.isAnyLocalAddress();
                if (anyLocal) return true;
                boolean loopback = inetAddress.isLoopbackAddress();
                if (loopback) return true;
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
                if (networkInterface == null) return local;
                return true;
            } catch (Exception exception) {
                return false;
            }
        }

        /**
         * Builds {"error": message} with no-cache headers, falling back to assembling the text by
         * hand if the JSON object cannot be built.
         */
        public final boolean sendError(String message) {
            JSONObject json;
            this.setNoCacheHeaders();
            try {
                json = new JSONObject();
                json.put("error", message);
                return this.sendJson(json);
            } catch (Exception exception) {
                return this.writeResponse("{\"" + JSONUtil.quoteValue("error") + "\":\"" + JSONUtil.quoteValue(message) + "\"}");
            }
        }

        public final void setNoCacheHeaders() {
            String cacheControl = "no-cache";
            String pragma = "no-cache";
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder stringBuilder2 = new StringBuilder();
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(cacheControl);
            if (stringBuilder2.length() > 0) {
                stringBuilder2.append(",");
            }
            stringBuilder2.append(pragma);
            if (this.noStore) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append("no-store");
            }
            if (stringBuilder.length() > 0) {
                this.response.setHeader("Cache-Control", stringBuilder.toString());
            }
            if (stringBuilder2.length() <= 0) return;
            this.response.setHeader("Pragma", stringBuilder2.toString());
        }

        public final boolean sendJson(JSONObject json) {
            this.setNoCacheHeaders();
            return this.writeResponse(JSONUtil.quoteValue(json));
        }

        /**
         * Writes the number as the body text, so 5 gives 5; it does not set the HTTP status.
         */
        public final void sendStatus(int value) {
            this.setNoCacheHeaders();
            this.writeResponse("" + value);
        }

        public final void sendNull() {
            this.setNoCacheHeaders();
            this.writeResponse("null");
        }

        public final void sendArray(JSONArray array) {
            this.setNoCacheHeaders();
            this.writeResponse(JSONUtil.quoteValue(array));
        }

        public final void sendBoolean(boolean value) {
            this.setNoCacheHeaders();
            this.writeResponse("" + value);
        }

        public final void setHeaders(HashMap hashMap) {
            for (Object item : hashMap.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (value.length() <= 0) continue;
                this.response.setHeader(key, value);
            }
        }

        public final void sendText(String text) {
            this.setNoCacheHeaders();
            this.writeResponse(text);
        }

        /**
         * First tries to read the text as a JSON object. If JSONUtil.getStringOrNull finds an
         * error entry and that entry is the only key, as in {"error":"x"}, the status is set to
         * 400. {"error":"x","code":1}, and non-object text such as null, true or 5, leave the
         * status unchanged. Returns false only when writing throws an IOException.
         */
        public final boolean writeResponse(String text) {
            HttpServletResponse httpServletResponse = this.response;
            try {
                try {
                    // a body holding nothing but an error is answered with 400
                    JSONObject json = new JSONObject(text);
                    if (JSONUtil.getStringOrNull("error", json) != null && json.length() <= 1) {
                        httpServletResponse.setStatus(400);
                    }
                } catch (JSONException jsonException) {
                    // not a JSON object, sent as is
                }
                httpServletResponse.setContentType("application/json; charset=utf-8");
                OutputStream outputStream = httpServletResponse.getOutputStream();
                outputStream.write(text.getBytes("UTF-8"));
                outputStream.flush();
                return true;
            } catch (IOException ioException) {
                return false;
            }
        }

        /**
         * Joins all lines without their line breaks and parses the result as one JSON object. An
         * empty body leaves body null, and invalid JSON throws up to the constructor, which
         * records it as parseError.
         */
        public final void readJsonBody() throws IOException, JSONException {
            String line;
            if (this.request == null) return;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.request.getInputStream()));
            String content = "";
            while ((line = bufferedReader.readLine()) != null) {
                content = content + line;
            }
            bufferedReader.close();
            if (!content.equals("")) {
                this.body = new JSONObject(content);
                return;
            }
            this.body = null;
        }

        /**
         * Splits on & and then at the first '=' (char 61), decoding both sides as UTF-8:
         * "a=b%20c&flag&x=1=2" gives a="b c", flag="" and x="1=2". Empty pairs and pairs that fail
         * to decode are skipped, and a repeated key keeps its last value.
         */
        public final void parseQueryParams() {
            if (this.request == null) {
                return;
            }
            String queryString = this.request.getQueryString();
            if (queryString == null) {
                return;
            }
            String[] pairs = queryString.split("&");
            this.queryParams = new HashMap();
            for (String pair : pairs) {
                try {
                    if (pair.isEmpty()) continue;
                    int separator = pair.indexOf(61);
                    if (separator >= 0) {
                        this.queryParams.put(URLDecoder.decode(pair.substring(0, separator), "UTF-8"), URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
                        continue;
                    }
                    this.queryParams.put(URLDecoder.decode(pair, "UTF-8"), "");
                } catch (Exception exception) {
                    continue;
                }
            }
        }
    }
}
