/*
 * Reads an XML configuration document from a URL and turns its user preferences into a JSON
 * string. The first `user` and `password` found under the first `security` element are stored in
 * the static credential fields as a side effect, even when the method later returns null. Each
 * `prop` under the first `userPref` element becomes one name/value entry. For example,
 * `<userPref><prop name="a" value="1"/></userPref>` yields
 * `{"userPref":[{"name":"a","value":"1"}]}`. Any parse or lookup failure is logged and gives null.
 */
package com.norrelio.adapi.util;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ConfigUtil {
	/**
	 * Static and shared by all callers; each field is overwritten only when its tag is present, so
	 * a document without it leaves the value from an earlier call.
	 */
	public static String m_username=null;
	public static String m_password=null;
	public static String TAG="ConfigUtil";
	public  static String  ConfigXML2JSONString(URL url) throws MalformedURLException 
	{
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();			
			Document doc=docBuilder.parse(url.toString());
			// getElementsByTagName matches descendants at any depth, so a `security` element
			// nested anywhere counts and only the first is read.
			NodeList securitynodes=doc.getElementsByTagName("security");
			if (securitynodes!=null&&securitynodes.getLength()>0)
			{
				Element securityelem=(Element)securitynodes.item(0);
				NodeList usernodes=securityelem.getElementsByTagName("user");
				NodeList passwordnodes=securityelem.getElementsByTagName("password");
				if (usernodes !=null&&usernodes.getLength()>0)
					m_username=usernodes.item(0).getTextContent();
				if (passwordnodes !=null&&passwordnodes.getLength()>0)
					m_password=passwordnodes.item(0).getTextContent();
				
			}
			NodeList userprefsnodes=doc.getElementsByTagName("userPref");			
			if (userprefsnodes!=null&&userprefsnodes.getLength()>0)
			{
				JSONObject cmdobj=new JSONObject("{}");
				JSONArray userrefarr=new JSONArray();
				Element userprefelem=(Element)userprefsnodes.item(0);
				Log.d(TAG,userprefelem.getTagName());
				NodeList usreprefchildren=userprefelem.getElementsByTagName("prop");
				// With no `prop` children the method returns null, after the credentials have
				// already been stored.
				if (usreprefchildren.getLength()>0)
				{
					for(int i=0;i<usreprefchildren.getLength();i++)
					{
						Element elem=(Element)usreprefchildren.item(i);
						Log.d(TAG,elem.getTagName());
						NamedNodeMap valueattrs=usreprefchildren.item(i).getAttributes();
						// A `prop` lacking a `name` or `value` attribute makes getNamedItem return
						// null, and the resulting exception ends the whole conversion with null.
						String fieldname=valueattrs.getNamedItem("name").getTextContent();
						String fieldvalue=valueattrs.getNamedItem("value").getTextContent();
						userrefarr.put(new JSONObject().put("name", fieldname).put("value", fieldvalue));
						
						
					}
					
				}
				else
					return null;
				cmdobj.put("userPref", userrefarr);
				Log.d(TAG,cmdobj.toString());
				return cmdobj.toString();
				
			}
			else
				return null;
			
		
		} catch (Exception e) {
			// Every failure, including a malformed document or an unreachable URL, lands here, so
			// callers only ever see null rather than an exception.
			Log.d(TAG,"prepare to convert config.xml failed");
			e.printStackTrace();
			return null;
		}
	}

}
