/*
 * Answers HTTP GET with a UPnP device description, built as a DOM tree and serialized to UTF-8
 * XML, with the device fields taken from shared preferences and BuildCompat.ADAPI values. init
 * must run first, because it stores the Android Context that doGet reads for the preferences, the
 * UUIDs and the host address. OPTIONS adds CORS headers only when an Origin header is present, and
 * POST is always refused with 403.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norrelio.compat.os.BuildCompat;

import java.util.TimeZone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpnpHostServlet extends HttpServlet {

    /**
     * Android Context read from a servlet context attribute in init; it stays null until init
     * runs, or if that attribute is not set.
     */
    public Context context = null;

    @Override
    public final void init(final ServletConfig config) throws ServletException {
        super.init(config);
        // The cast throws ClassCastException if the attribute holds anything other than a Context.
        context = (Context) config.getServletContext().getAttribute("adapi.servlet.attr.ANDROID_CONTEXT");
    }

    @Override
    public final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Status and headers are set before any XML is built, so a failure while building or
        // serializing still yields a 200 reply.
        response.setStatus(200);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/xml");
        // Date header
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The pattern follows the HTTP date form with English names. 'z' prints the zone name, which is
        // then trimmed below.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String strDate = sdf.format(cal.getTime());
        // Only the text before the first '+' is kept, so a zone printed as GMT+00:00 becomes GMT;
        // with no '+' the whole string is used.
        response.setHeader("Date", strDate.split("\\+")[0]);
        // Cross Domain
        String referer = request.getHeader("origin");
        // Any Origin header opens the response to all origins; its value is never checked.
        if (referer != null)
            response.setHeader("Access-Control-Allow-Origin", "*");
        // Content
        String h = request.getLocalAddr();
        // Drop everything from the first '%' on
        if (h.indexOf('%') != -1) {
            // A scoped IPv6 address such as fe80::1%wlan0 loses its scope id and becomes fe80::1,
            // so it can go into the URLBase host.
            h = h.split("%", 2)[0];
        }
        // The stream is fetched now, but bytes are written only at the end, after serialization
        // has finished or fallen back to an empty body.
        final OutputStream os = response.getOutputStream();
        Document doc = null;
        int port = request.getLocalPort();
        URL baseURL;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            // Only the root element carries the UPnP device namespace; the children are made with
            // createElement and have no namespace.
            Element rootElement = doc.createElementNS("urn:schemas-upnp-org:device-1-0", "root");
            doc.appendChild(rootElement);
            Element spec = doc.createElement("specVersion");
            rootElement.appendChild(spec);
            Element major = doc.createElement("major");
            major.setTextContent("1");
            spec.appendChild(major);
            Element minor = doc.createElement("minor");
            minor.setTextContent("0");
            spec.appendChild(minor);
            baseURL = new URL("http", h, port, "");
            String URLBaseString = baseURL.toString();
            Element URLBase = doc.createElement("URLBase");
            URLBase.setTextContent(URLBaseString);
            rootElement.appendChild(URLBase);
            Element device = doc.createElement("device");
            rootElement.appendChild(device);
            Element deviceType = doc.createElement("deviceType");
            deviceType.setTextContent("urn:schemas-upnp-org:device:basic:1");
            device.appendChild(deviceType);
            SharedPreferences sp = context.getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE);
            String playerName = sp.getString("playerName", "");
            // An unset or empty player name is replaced by the UUID from getUuid.
            if (TextUtils.isEmpty(playerName)) playerName = BuildCompat.ADAPI.getUuid(context);
            String modelDescription = BuildCompat.ADAPI.modelDescription;
            // A model description of Player and a player name of Lobby give the friendly name
            // Player (Lobby).
            String friendlyName = modelDescription + " (" + playerName + ")";
            Element friendlyNameElem = doc.createElement("friendlyName");
            friendlyNameElem.setTextContent(friendlyName);
            device.appendChild(friendlyNameElem);
            String manufacturer = BuildCompat.ADAPI.manufacturer;
            Element manufacturerElem = doc.createElement("manufacturer");
            manufacturerElem.setTextContent(manufacturer);
            device.appendChild(manufacturerElem);
            String manufacturerURL = BuildCompat.ADAPI.manufacturerUrl;
            Element manufacturerURLElem = doc.createElement("manufacturerURL");
            manufacturerURLElem.setTextContent(manufacturerURL);
            device.appendChild(manufacturerURLElem);
            Element modelDescriptionElem = doc.createElement("modelDescription");
            modelDescriptionElem.setTextContent(modelDescription);
            device.appendChild(modelDescriptionElem);
            String modelName = BuildCompat.ADAPI.modelName;
            Element modelNameElem = doc.createElement("modelName");
            modelNameElem.setTextContent(modelName);
            device.appendChild(modelNameElem);
            String modelURL = BuildCompat.ADAPI.modelUrl;
            Element modelURLElem = doc.createElement("modelURL");
            modelURLElem.setTextContent(modelURL);
            device.appendChild(modelURLElem);
            Element modelNumberElem = doc.createElement("modelNumber");
            modelNumberElem.setTextContent("");
            device.appendChild(modelNumberElem);
            String serialNumber = BuildCompat.ADAPI.getSerialNumber();
            Element serialNumberElem = doc.createElement("serialNumber");
            serialNumberElem.setTextContent(serialNumber);
            device.appendChild(serialNumberElem);
            // The UDN uses getDefaultUuid, a different call from the getUuid fallback used for the
            // friendly name.
            String UDN = "uuid:" + BuildCompat.ADAPI.getDefaultUuid(context);
            Element UDNElem = doc.createElement("UDN");
            UDNElem.setTextContent(UDN);
            device.appendChild(UDNElem);
            Element UPCElem = doc.createElement("UPC");
            UPCElem.setTextContent("");
            device.appendChild(UPCElem);
            // Unlike URLBase, this uses the address from getHostAddress with HTTPS on fixed port
            // 8443, not the request's own address and port.
            String presentationURL = "https://" + BuildCompat.ADAPI.getHostAddress(context) + ":8443/launcher/basicsettings.html";
            Element presentationURLElem = doc.createElement("presentationURL");
            presentationURLElem.setTextContent(presentationURL);
            device.appendChild(presentationURLElem);
        } catch (ParserConfigurationException | MalformedURLException e) {
            // A build failure leaves doc null instead of ending the request, and the serialization
            // step below still runs.
            doc = null;
        }
        byte[] data;
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final DOMSource domSource = new DOMSource(doc);
            final StreamResult result = new StreamResult(outputStream);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // The declared encoding matches the UTF-8 character encoding set on the response.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(domSource, result);
            data = outputStream.toByteArray();
        } catch (TransformerConfigurationException e) {
            // If no transformer can be made, or the transform fails, the body is empty and the 200
            // status stays.
            data = new byte[0];
        } catch (TransformerException e) {
            data = new byte[0];
        }
        os.write(data);
    }

    /**
     * With an Origin header, allows any origin and the POST, GET and OPTIONS methods, lets the
     * answer be cached for 86400 seconds (one day), and echoes back the request headers the
     * browser asked for; without Origin, no headers are added.
     */
    @Override
    public final void doOptions(final HttpServletRequest request, final HttpServletResponse response) {
        String referer = request.getHeader("origin");
        if (referer != null) {
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            if (request.getHeader("Access-Control-Request-Headers") != null) {
                response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
            }
        }
    }

    /**
     * Every POST gets 403 and a plain text message, plus the any-origin header when Origin is sent
     * so a browser can read the refusal.
     */
    @Override
    public final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.setStatus(403);
        String referer = request.getHeader("origin");
        if (referer != null)
            response.setHeader("Access-Control-Allow-Origin", "*");
        response.getOutputStream().print("Post access forbidden.");
    }
}
