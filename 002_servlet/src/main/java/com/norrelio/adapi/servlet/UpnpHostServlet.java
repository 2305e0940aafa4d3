/*
 * Serves a UPnP device description: each GET is answered with an XML document, built fresh, that
 * describes this player and points back at the address and port the request arrived on. init takes
 * an Android Context from a servlet context attribute, and getDescXml reads the player name
 * through it, so init must run before any GET. getDescXml builds the DOM, xml2Bytes serializes it
 * to UTF-8 bytes, and doGet writes them after setting Date and CORS headers. OPTIONS answers CORS
 * preflight and POST is refused.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.norrelio.android.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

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
     * Set once in init and read by getDescXml on every GET; it stays null until init runs.
     */
    Context serverContext = null;
    
    /**
     * The returned element is not attached, so callers append it where it belongs.
     */
    private static Element createElement(Document doc, String elem, String content) {
        Element node = doc.createElement(elem);
        node.setTextContent(content);
        return node;
    }
    
    /**
     * Every caught exception yields null instead of a document.
     */
    private Document getDescXml(String host, int port) {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            Document desc = builder.newDocument();
            
            Element root = desc.createElementNS("urn:schemas-upnp-org:device-1-0","root");
            desc.appendChild(root);
            
            Element specVersion=desc.createElement("specVersion");
            root.appendChild(specVersion);
            specVersion.appendChild(createElement(desc, "major", "1"));
            specVersion.appendChild(createElement(desc, "minor", "0"));
            
            URL urlBase= new URL("http",host,port,"");
            root.appendChild(createElement(desc, "URLBase", urlBase.toString()));

            Element device = desc.createElement("device");
            root.appendChild(device);
            device.appendChild(createElement(desc, "deviceType", "urn:schemas-upnp-org:device:basic:1"));
            
            //patching upnp device name with player name
            SharedPreferences public_settings = serverContext.getSharedPreferences("adapi_app_settings_key_public", 0);
            // Falls back to an empty name, giving friendlyName "Open Standard Media Player ()".
            String playername = public_settings.getString("info.playerName", "");
            device.appendChild(createElement(desc, "friendlyName", "Open Standard Media Player (" + playername + ")"));
            
            // Each element name doubles as the suffix of the system property read for it, e.g.
            // modelName comes from ro.adapi.modelName.
            for (String key :new String[] {"manufacturer","manufacturerURL","modelDescription","modelName","modelURL"}) {
                device.appendChild(createElement(desc, key, ReflectionUtil.getSystemProperty("ro.adapi."+key)));
            }
            
            device.appendChild(createElement(desc, "modelNumber", Build.DISPLAY));
            // The player id, not the serialNumber property, feeds the UDN below as "uuid:"
            // followed by that id.
            String serialno = ReflectionUtil.getSystemProperty("ro.adapi.playerId");
            device.appendChild(createElement(desc, "serialNumber", ReflectionUtil.getSystemProperty("ro.adapi.serialNumbe")));
            device.appendChild(createElement(desc, "UDN", "uuid:"+serialno));
            device.appendChild(createElement(desc, "UPC", ""));
            device.appendChild(createElement(desc, "presentationURL", ""));
            return desc;
        } catch (ParserConfigurationException e) {
            return null;
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Serializes the document through an identity transformer; on a configuration or transform
     * failure it returns an empty array, so the response body is then empty.
     */
    private static byte[] xml2Bytes(Document doc) {
        try {
            ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
     

            // setting up
            DOMSource xmlSource = new DOMSource(doc);
            StreamResult outputTarget = new StreamResult(outputStream);

            // transforming the DOMSource into the StreamResult
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            // indentation width of the XML output
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // UTF-8 output matches the charset doGet declares for the response.
            trans.setOutputProperty(OutputKeys.METHOD,"xml");
            trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
            trans.transform(xmlSource, outputTarget);
            
            return outputStream.toByteArray();
        } catch (TransformerConfigurationException e) {
            return new byte[0];
        } catch (TransformerException e) {
            return new byte[0];
        }
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException {
       super.init(config);
       // The attribute must hold an Android Context; the cast fails with ClassCastException if
       // another type is stored there.
       serverContext = (Context) config.getServletContext().getAttribute("com.norrelio.console.httpd.context");
    }

    /**
     * Sets CORS headers only when an Origin header is present; a max age of 86400 seconds lets a
     * browser cache the preflight for one day.
     */
    public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException,java.io.IOException {
        //set CORS headers
        if (req.getHeader("origin")!=null) {
            resp.setHeader("Access-Control-Allow-Origin", "*");
            resp.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            resp.setHeader("Access-Control-Max-Age", "86400");
            if (req.getHeader("Access-Control-Request-Headers")!=null) {
                // Echoes back whatever headers the browser asked to send, so any requested header
                // is allowed.
                resp.setHeader("Access-Control-Allow-Headers", req.getHeader("Access-Control-Request-Headers"));
            }
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/xml");

            //setting date header
            Calendar now = Calendar.getInstance( TimeZone.getTimeZone ("GMT"));
            // A US locale keeps day and month names in English whatever the device locale.
            SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            HttpFormat.setTimeZone (TimeZone.getTimeZone("GMT"));
            // Keeps only the text before the first '+', dropping any numeric offset the zone
            // pattern might append.
            String[] datefields =  HttpFormat.format(now.getTime()).split("\\+");
            response.setHeader("Date", datefields[0]);

            //set CORS headers
            if (request.getHeader("origin")!=null) {
                response.setHeader("Access-Control-Allow-Origin", "*");
            }
            String hostname = request.getLocalAddr();
            // A link-local address such as fe80::1%wlan0 is cut to fe80::1 so the scope id does
            // not reach URLBase; java.net.URL adds the brackets an IPv6 host needs.
            if (hostname.indexOf('%')!=-1) { //remove IPv6 scope id
                hostname = hostname.split("%",2)[0];
            }
            response.getOutputStream().write(xml2Bytes(getDescXml(hostname, request.getLocalPort())));
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
            // POST always gets 403 with a short text body; the Origin header is still allowed so a
            // browser script can read the refusal.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            //set CORS headers
            if (request.getHeader("origin")!=null) {
                response.setHeader("Access-Control-Allow-Origin", "*");
            }
            response.getOutputStream().print("Post access forbidden.");
    }
}
