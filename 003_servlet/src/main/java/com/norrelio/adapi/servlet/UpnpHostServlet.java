/*
 * Serves a UPnP device description over HTTP. Each GET or POST builds a base URL from the local
 * address and port the request arrived on. It then regenerates the description by filling
 * placeholders in a desc.xml template under the app data directory, using the vendor model.xml,
 * the player name from shared preferences, the build display string and the player id system
 * property. init must run first, since generation reads the Android context it stores, and the
 * shared xmldoc field is written and read under the servlet's monitor.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UpnpHostServlet extends HttpServlet{

	String proofOfLife = null;
	Context serverContext = null;
	/**
	 * Holds the latest generated description; it is only read after generateDescXML returns true,
	 * while holding the same lock.
	 */
	private String xmldoc = null;

	/**
	 * '&' is replaced first so the entities added by later replacements are not escaped again,
	 * e.g. "<" becomes "&lt;" rather than "&amp;lt;".
	 */
	private static String escapeXml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Returns false when the template is missing or any step throws (parsing, reading, decoding);
	 * on success xmldoc holds the filled template, with each placeholder replaced only at its
	 * first occurrence.
	 */
	private synchronized boolean generateDescXML(String urlbase)
	{
		
		File xmldir = new File(serverContext.getApplicationInfo().dataDir, "xmldocs");
		File srcxmlfile = new File(xmldir, "desc.xml");
		if( !srcxmlfile.exists() ) {
			System.out.println("desc.xml not exist");
			return false;
		}
		xmldoc = new String();
		byte []data = new byte[64];
		try {
			DocumentBuilderFactory docBuilderFactory=DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();
			
			// Each vendor field takes the text of the first matching element, with a fallback when
			// the tag is absent.
			Document doc=docBuilder.parse("file:///vendor/etc/model.xml");
			NodeList modelnames=doc.getElementsByTagName("modelName");
			NodeList modeldescriptions = doc.getElementsByTagName("modelDescription");
			NodeList modelurls=doc.getElementsByTagName("modelURL");
			NodeList manufacturers=doc.getElementsByTagName("manufacturer");
			NodeList manufacturerurls=doc.getElementsByTagName("manufacturerURL");
			
			FileInputStream fi;
			fi = new FileInputStream(srcxmlfile);
			int length = 0;
			int len;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			while(( len = fi.read(data)) != -1)
			{
				length += len;
				raw.write(data, 0, len);
				// Zeroing clears the previous chunk before the next read.
				Arrays.fill(data,(byte)0);
			}
			fi.close();
			// The bytes are decoded once as a whole, so characters that span reads stay intact.
			xmldoc = new String(raw.toByteArray(), 0, length, "UTF-8");
			xmldoc = xmldoc.replaceFirst("%urlbase%", urlbase);
			SharedPreferences public_settings = serverContext.getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE);
			String playername = public_settings.getString("info.playerName", "");
			// the player name is user text; keep '$' and '\' literal in the replacement
			xmldoc = xmldoc.replaceFirst("%friendlyname%", Matcher.quoteReplacement("Open Standard Media Player (" + escapeXml(playername) +")"));
			xmldoc = xmldoc.replaceFirst("%modeldescription%", modeldescriptions.getLength() > 0  ? modeldescriptions.item(0).getTextContent() : "");
			// Only the model name falls back to a fixed value when model.xml lacks it; the other
			// vendor fields fall back to empty text.
			xmldoc = xmldoc.replaceFirst("%modelname%", modelnames.getLength() > 0  ? modelnames.item(0).getTextContent() : "XMP-2200");
			xmldoc = xmldoc.replaceFirst("%modelurl%",modelurls.getLength() > 0 ? modelurls.item(0).getTextContent() : "" );
			xmldoc = xmldoc.replaceFirst("%manufacturer%",manufacturers.getLength() > 0 ? manufacturers.item(0).getTextContent() : "");
			xmldoc = xmldoc.replaceFirst("%manufacturerurl%",manufacturerurls.getLength() > 0 ? manufacturerurls.item(0).getTextContent() : "");
			xmldoc = xmldoc.replaceFirst("%modelnumber%", Build.DISPLAY);
			xmldoc = xmldoc.replaceFirst("%serialnumber%", "uuid:"+SystemProperties.get("ro.adapi.playerId"));
			xmldoc = xmldoc.replaceFirst("%udn%","uuid:"+SystemProperties.get("ro.adapi.playerId"));
		} catch ( Exception e) {
			e.printStackTrace();
			
			return false;
		}
		return true;
		
		
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The hosting server must have stored the Context under this attribute; it is dereferenced
		// on the next line, so a missing attribute fails during init.
		serverContext = (Context) config.getServletContext().getAttribute("com.norrelio.console.httpd.context");
		proofOfLife = serverContext.getApplicationInfo().packageName;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// strip an IPv6 zone id such as "%eth0"
		String hostname = request.getLocalAddr();
		if( hostname.indexOf('%') != -1)
			hostname = hostname.split("%",2)[0];
		if( hostname.indexOf(':') != -1)
			hostname = "[" + hostname + "]";
		String urlbase = "http://" + hostname +":" + request.getLocalPort();
		String desc = null;
		// Generation and the copy into desc share one lock, so a concurrent request cannot
		// overwrite xmldoc between them; the synchronized generateDescXML re-enters the same
		// monitor.
		synchronized (this) {
			if(generateDescXML(urlbase))
				desc = xmldoc;
		}
		if(desc != null)
		{
			response.setStatus(HttpServletResponse.SC_OK);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/xml");
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			HttpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Locale.US keeps day and month names in English, as HTTP dates expect; the split
			// keeps the text before any '+'.
			String []datefields = HttpFormat.format(now.getTime()).split("\\+");

			response.setHeader("Date", datefields[0]); 
			response.getOutputStream().write(desc.getBytes("UTF-8"));
		}else{
			// On failure the body is fixed error text rather than XML.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getOutputStream().print("{'error':'generate xml failed'}");
		}
	}

	
}
