/*
 * Reads a configuration XML document from a URL into a ConfigXml: the user and password text from
 * the first security element, and every prop element under the first userPref element as a
 * name/value pair. The pairs are gathered into a JSON array stored as {"userPref": [...]}, and the
 * value of the prop named security.users.admin.password is also copied to adminPassword. Any parse
 * or JSON error makes load return null rather than a partly filled object.
 */
package com.norrelio.console;

import android.util.Log;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigXml {
    public String user;
    public String password;
    public String adminPassword;
    public JSONObject userPref = null;

    private ConfigXml() {}

    /**
     * Searches all descendants in document order, not only direct children, and returns the first
     * match; a node that is neither a Document nor an Element, including null, gives null.
     */
    public static Element findElement(final Node root, final String name) {
        NodeList list = null;
        if (root instanceof Document) {
            list = ((Document) root).getElementsByTagName(name);
        } else if (root instanceof Element) {
            list = ((Element) root).getElementsByTagName(name);
        } else return null;

        if (list.getLength() > 0) {
            return (Element) list.item(0);
        }
        return null;
    }

    public static ConfigXml load(final URL url) {
        ConfigXml config = new ConfigXml();
        try {
            //
            // parse xml
            //
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder builder = dbf.newDocumentBuilder();
            final Document doc = builder.parse(url.toString());

            //
            // find security
            //
            final Node security = findElement(doc, "security");
            // A missing security or userPref element leaves the matching fields null rather than
            // failing the load.
            if (security != null) {
                final Node user = findElement(security, "user");
                config.user = user == null ? null : user.getTextContent();
                final Node password = findElement(security, "password");
                config.password = password == null ? null : password.getTextContent();
            }

            //
            // find userPref
            //
            final Node userPref = findElement(doc, "userPref");
            if (userPref != null) {
                final JSONArray json = new JSONArray();
                final NodeList list = ((Element)userPref).getElementsByTagName("prop");
                for (int i = 0; i < list.getLength(); i++) {
                    final NamedNodeMap attrib = list.item(i).getAttributes();
                    NamedNodeMap tmpAttrib;
                    Node tmpNode;
                    // A prop without a name attribute is skipped; one without a value gets a null
                    // value, which JSONObject.put drops, so that entry holds only its name.
                    final String prefName = ( attrib != null && (tmpNode = attrib.getNamedItem("name")) != null ) ? tmpNode.getTextContent() : null ;
                    final String prefValue = (tmpAttrib = list.item(i).getAttributes()) != null && (tmpNode = tmpAttrib.getNamedItem("value")) != null ? tmpNode.getTextContent() : null;
                    if (prefName != null) {
                        json.put(new JSONObject().put("name", prefName).put("value", prefValue));
                        // If several props carry this name, the last one's value is kept.
                        if (prefName.equals("security.users.admin.password")) {
                            config.adminPassword = prefValue;
                        }
                    }
                }
                config.userPref = new JSONObject().put("userPref", json);
            }
        } catch (Exception e) {
            Log.e("ConfigXml", "Parse failed", e);
            config = null;
        }
        return config;
    }
}
