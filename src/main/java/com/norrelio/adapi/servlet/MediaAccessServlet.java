/*
 * Exposes media roots stored in the adapi_media_list shared preferences. "list" returns every
 * stored JSON entry, and any other action lists the folders and files in one directory under a
 * stored root. The root is chosen by an id taken from the URL path, and its "path" field names the
 * folder on disk. Requests from local clients skip the access-token check; other requests need a
 * valid token or get 403.
 */
package com.norrelio.adapi.servlet;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaAccessServlet extends AdapiServlet {

    @Override
    public final void handleRequest(NorreLioRequest norreLioRequest) throws MalformedURLException, JSONException {

        String action = norreLioRequest.getFunctionName();
        String url = norreLioRequest.request.getRequestURL().toString();

        URL url2 = new URL(url);
        String path = url2.getPath();

        // The limit of 5 keeps the rest of the path whole in the last item. E.g. "/m/browse/7/a/b"
        // gives ["", "m", "browse", "7", "a/b"], so items[3] is the id and items[4] the relative
        // folder.
        String items[] = path.split("/",5);

        boolean isLocalClient = norreLioRequest.isLocalClient();
        if (!isLocalClient && !this.hasAccessToken(norreLioRequest.accessToken)) {
            norreLioRequest.response.setStatus(HttpServletResponse.SC_FORBIDDEN); // 403
            return;
        }

        if (action.equals("list")) {

            SharedPreferences sp = context.getSharedPreferences("adapi_media_list", 0);
            if(sp==null) {
                Log.d("preference","isnull");
            }

            JSONArray jsArr=new JSONArray();
            // Each stored value is read as a JSON object string; values that are not strings or do
            // not parse are skipped.
            for(Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                try {
                    JSONObject js = new JSONObject((String) entry.getValue());
                    jsArr.put(js);
                } catch(Exception ex) { }
            }

            JSONObject retObj = new JSONObject();
            retObj.put("media",jsArr);

            norreLioRequest.sendJson(retObj);

        } else {

            String id = items[3];

            String rpath="";

            if(items.length == 5) {
                rpath = items[4];
                try {
                    // Decoding turns e.g. "My%20Photos" into "My Photos"; if decoding fails, the
                    // raw text is kept.
                    rpath = java.net.URLDecoder.decode(rpath, "UTF-8");
                } catch(Exception ex) {
                }
            }

            Log.d("items",id+"/"+rpath);

            SharedPreferences sp = context.getSharedPreferences("adapi_media_list", 0);
            if(sp==null) {
                Log.d("preference","isnull");
            }
            String szPath=null;
            try {
                // An unknown id reads "{}", so getString throws and szPath stays null, which ends
                // in a 404.
                JSONObject js = new JSONObject(sp.getString(id,"{}"));
                szPath = js.getString("path");
            } catch(Exception ex) { }

            File f=null;
            JSONObject retObj = null;
            if(szPath!=null) {
                File myRoot = new File(szPath);
                f = new File(myRoot,rpath);
                // The target must exist, be a directory and lie canonically inside the root. A
                // relative path such as "../x" that resolves outside the root is refused with 404.
                if(!f.exists()||!f.isDirectory()||!isWithin(myRoot,f)) {
                    f = null;
                }
            }

            if(f!=null) {
                String listOfFiles[] = f.list();
                // list() returns null on an I/O error, and that case is treated as an empty
                // folder.
                if(listOfFiles == null) {
                    listOfFiles = new String[0];
                }
                retObj = new JSONObject();

                JSONArray dirsArr=new JSONArray();
                JSONArray filesArr=new JSONArray();
                for(int i=0;i<listOfFiles.length;i++) {
    				// Names starting with a dot are left out of both lists.
    				if(listOfFiles[i].startsWith(".")) {
    					continue;
    				}
                    File tf = new File(f,listOfFiles[i]);
                    if(tf.isDirectory()) {
                        dirsArr.put(listOfFiles[i]);
                    } else {
                        filesArr.put(listOfFiles[i]);
                    }
                }
                retObj.put("files",filesArr);
                retObj.put("dirs",dirsArr);
            } else {
                norreLioRequest.response.setStatus(404);
                retObj = new JSONObject("{}");
            }
            norreLioRequest.sendJson(retObj);
        }
    }

    /**
     * Compares canonical paths, so links and ".." are resolved first. The added separator stops a
     * sibling such as /data/media2 from passing as inside /data/media, and the root itself counts
     * as within.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

}
