/*
 * Answers device queries for player identity, model, firmware, HDMI mode, CPU counters, memory,
 * storage and platform, plus one POST that forwards a query to the preference manager.
 * handleRequest first rejects requests without an access token. It then routes on the HTTP method
 * and a single path segment to a switch case that builds a JSON reply from build constants, system
 * properties and /proc or /sys files. The static helpers do the file and filesystem reads. Each
 * matched case returns; anything unmatched ends in a ServletException.
 */
package com.norrelio.adapi.servlet;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;
import com.norrelio.console.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoServlet extends AdapiServlet {

    /**
     * Returns the file's first line, or null if the file cannot be opened or read; the IOException
     * is printed, not thrown.
     */
    public static String readFirstLine(String fileName) {
        String result = null;

        try {
            RandomAccessFile reader = new RandomAccessFile(fileName, "r");

            result = reader.readLine();

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Scans /proc/meminfo until a line contains key and returns its second space-separated field.
     * For "MemTotal:   2048000 kB", splitting on runs of spaces gives "MemTotal:", "2048000",
     * "kB", so the result is "2048000", in kB. Matching uses contains, so the first line holding
     * key wins.
     */
    public static String getMemInfoValue(String key) {
        String result = null;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");

            String load;

            do {
                load = reader.readLine();
            }
            while (load != null && !load.contains(key));

            reader.close();
            result = load.split(" +")[1];


        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * capacity is blockSize * blockCount and freeSpace is blockSize * freeBlocks, both in bytes.
     * For example, 4096-byte blocks with 1,000,000 blocks give 4,096,000,000. Any exception, such
     * as an unreadable path, reports both as 0.
     */
    public static JSONObject getStorageStats(String path) throws JSONException {
        JSONObject storageStats = new JSONObject();
        try {
            StatFs statFs = new StatFs(path);           
            long blockSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            long availableBlocks = statFs.getFreeBlocks();

            storageStats.put("capacity", (blockSize * blockCount));
            storageStats.put("freeSpace", (blockSize * availableBlocks));  
        } catch (Exception e) {
            storageStats.put("capacity", 0);
            storageStats.put("freeSpace", 0);
        }
        return storageStats;
    }

    /**
     * Only one-segment paths are routed: GET for the info functions, POST for playerInfo. Other
     * methods, deeper paths, and unknown names that drop out of a switch all reach the final
     * ServletException.
     */
    @Override
    public final void handleRequest(NorreLioRequest ir) throws RemoteException,
            ServletException, JSONException {
        final boolean hasAccessToken = hasAccessToken(ir.accessToken);

        if (!hasAccessToken) {
            ir.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
            ir.sendError("ACCESSVIOLATION");
            return;
        }

        final HttpServletRequest req = ir.request;
        final String method = req.getMethod();
        final List<String> pathSegments = ir.getPathSegments();
        final JSONObject body = ir.body;
        // bodyText is null when the request has no JSON body; only the POST branch uses it.
        final String bodyText = body == null? null :body.toString();

        if (method.equals("GET") && pathSegments.size() == 1) {
            final String functionName = pathSegments.get(0);
            switch (functionName) {
                case "playerInfo":
                    // The stored preference 0 is parsed as JSON. Any failure, such as no manager
                    // or invalid JSON, leaves an empty object, and the identity fields are added
                    // on top. putOpt drops null ids, but factoryDefaults is always set.
                    JSONObject playerInfo = null;
                    try {
                        final IPreferenceManager mgr = signageService.getPreferenceManager();
                        playerInfo = new JSONObject(mgr.getStringValue(0, "{}"));
                    } catch (Exception e) {
                    }
                    if (playerInfo == null)
                        playerInfo = new JSONObject();
                    ir.sendJson(playerInfo
                            .putOpt("playerId", BuildCompat.ADAPI.getDefaultUuid(context))
                            .putOpt("serialNumber", BuildCompat.ADAPI.getSerialNumber())
                            .put("factoryDefaults", new JSONArray(BuildCompat.ADAPI
                                            .factoryDefaultKeys)));
                    return;
                case "modelInfo":
                    ir.sendJson(new JSONObject()
                            .put("manufacturer", BuildCompat.ADAPI.manufacturer)
                            .put("manufacturerURL", BuildCompat.ADAPI.manufacturerUrl)
                            .put("modelName", BuildCompat.ADAPI.modelName)
                            .put("modelDescription", BuildCompat.ADAPI.modelDescription)
                            .put("modelURL", BuildCompat.ADAPI.modelUrl)
                            .put("device", Build.DEVICE)
                            .put("PCB", BuildCompat.ADAPI.pcb)
                            .put("PCBRevision", BuildCompat.ADAPI.pcbRevision)
                            .put("licenseMode", BuildCompat.ADAPI.licenseModel)
                            .put("options", new JSONArray(BuildCompat.ADAPI.options)));
                    return;
                case "firmwareInfo":
                	final JSONObject features = new JSONObject();
                    // Each feature key maps to {"status": value of system property
                    // ro.adapi.f.<key>}. When the property is unset, put with null leaves the
                    // status key out.
                    for (String k : (Set<String>) BuildCompat.ADAPI.features)
                        features.put(k, new JSONObject()
                                .put("status", SystemPropertiesCompat.getProperty("ro.adapi.f." + k, null)));
                    PackageInfo webViewInfo;
                    // API 26 and later have a public call for the current WebView package. Older
                    // releases call WebViewFactory.getLoadedPackageInfo by reflection. Any failure
                    // leaves null, and putOpt then omits webViewProvider.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        webViewInfo = android.webkit.WebView.getCurrentWebViewPackage();
                    else {
                        webViewInfo = null;
                        try {
                            // Look up the loaded WebView package through reflection
                            final Class<?> c = Class.forName("android.webkit.WebViewFactory");
                            final Method m = c.getMethod("getLoadedPackageInfo");
                            webViewInfo = (PackageInfo) m.invoke(null);
                        } catch (final Throwable e) {
                        }
                    }
                    final JSONObject webViewObject;
                    if (webViewInfo==null)
                        webViewObject = null;
                    else {
                        webViewObject = new JSONObject()
                                .put("applicationLabel", webViewInfo.applicationInfo==null?
                                        null:
                                        context.getPackageManager()
                                        .getApplicationLabel(webViewInfo.applicationInfo)
                                        .toString())
                                .put("packageName", webViewInfo.packageName)
                                .put("versionName", webViewInfo.versionName);
                    }
                    ir.sendJson(new JSONObject()
                            .put("family", BuildCompat.ADAPI.family)
                            .put("firmwareVersion", BuildCompat.ADAPI.firmwareVersion)
                            .putOpt("softwareVersion", BuildCompat.ADAPI.getPackageVersionName(context, "com.norrelio.console", "2.0"))
                            .putOpt("playerVersion", BuildCompat.ADAPI.getPackageVersionName(context, "com.norrelio.player", ""))
                            .put("features", features)
                            .put("addonId", BuildCompat.ADAPI.addonId)
                            .put("addonDescription", BuildCompat.ADAPI.addonDescription)
                            .put("addonVersion", BuildCompat.ADAPI.addonVersion)
                            .putOpt("webViewProvider", webViewObject));
                    return;
                case "HDMIInfo":
                	final String hdmiScreenFd;
                	// the device family's ordinal selects the HDMI mode node
                	switch (AdapiServlet.family.ordinal()){
                    case 2:
						hdmiScreenFd = "/sys/class/display/HDMI/mode";
						break;
                    case 3:
                    	hdmiScreenFd = "/sys/class/display/display0.HDMI/mode";
                    	break;
					default:
						hdmiScreenFd = null;
						break;
				}
				    
				    // readFirstLine returns null for a missing or unreadable node, which is also
				    // reported as "unknown".
				    String result = hdmiScreenFd!=null? readFirstLine(hdmiScreenFd): null;
				    if(result == null)
				    	result = "unknown";
                    ir.sendJson(new JSONObject("{\"hdmiOutput\": " + "\"" + result + "\"}"));
                    return;
                // The first line of /proc/stat holds the aggregate counters, as in "cpu  10 0 5 80
                // ...". Splitting on single spaces gives "cpu", "", "10", "0", "5", "80", because
                // of the double space. So numbers start at index 2 and idle sits at index 5. Here
                // cpuTime = 95 and cpuIdle = 80.
                case "CPUInfo":
                    String load = null;

                    try {
                        RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                        load = reader.readLine();

                        reader.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (load == null) {
                        // If /proc/stat cannot be read, both values are the string "-1".
                        ir.sendJson(new JSONObject("{\"cpuTime\": " + "\"" + -1 + "\", " + "\"cpuIdle\": " + "\"" + -1 + "\"}"));
                        return;
                    }

                    long cpuTime = 0;
                    long idle = -1;	//init value
                    String[] splitedLoad = load.split(" ");
                    // Every numeric field is summed. A field that is not a number sets cpuTime to
                    // -1 and stops the sum.
                    for (int i = 2; i < splitedLoad.length; i++) {
                        try {
                            cpuTime += Long.parseLong(splitedLoad[i]);
                        } catch (NumberFormatException e) {
                            cpuTime = -1;
                            e.printStackTrace();
                            break;
                        }
                    }
                    splitedLoad = load.split(" ");

                    try {
                        idle = Long.parseLong(splitedLoad[5]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Both counters are sent as JSON strings, not numbers.
                    ir.sendJson(new JSONObject("{\"cpuTime\": " + "\"" + cpuTime + "\", " + "\"cpuIdle\": " + "\"" + idle + "\"}"));
                    return;
                case "MemInfo":
                    // Each value is the raw kB figure from /proc/meminfo, as a string.
                    ir.sendJson(new JSONObject("{\"memoryTotal\": " + "\"" + getMemInfoValue("MemTotal") + "\", " + "\"memoryFree\": " + "\"" + getMemInfoValue("MemFree") + "\"}"));
                    return;
                case "storageInfo":
                	// The array is indexed by id: 0 is the data partition, 1 is primary shared
                	// storage, and 2 onward are the other mounted volumes in listing order. For
                	// example, a primary volume plus two mounted USB drives fill ids 1, 2 and 3,
                	// and id 0 is added afterwards.
                	JSONArray storagesStats = new JSONArray();

                    ArrayList<StorageVolumeCompat> volumes = (ArrayList<StorageVolumeCompat>) StorageManagerCompat.from(context).listVolumes();

                    int idx = 2; //ids <=1 are reserved
                    for (StorageVolumeCompat volume : volumes) {
                        final File directory = volume.getDirectory();
                        final String directoryAsString = directory == null? null: directory.toString();

                        final StorageVolume storageVolume = volume.storageVolume;

                        // A volume without a StorageVolume is treated as unmounted and
                        // non-primary, so it is skipped.
                        final boolean mounted = Environment.MEDIA_MOUNTED.equals(storageVolume==null?null:storageVolume.getState());
                        final boolean isPrimary = storageVolume==null?false:storageVolume.isPrimary();
                        final boolean isRemovable = storageVolume==null?false:storageVolume.isRemovable();
                        final boolean isEmulated = storageVolume==null?false:storageVolume.isEmulated();
                        // An unmounted volume is "removed". A mounted one is "removable" first,
                        // then "emulated", and otherwise "builtin".
                        final String mediaType = mounted? (isRemovable? "removable": isEmulated? "emulated" : "builtin") : "removed";
                        String name;

                        if (isPrimary && !mounted)
                            name = context.getString(R.string.primary_shared_storage);
                        else 
                            name = storageVolume==null?null:storageVolume.getDescription(context);
                        
                        // Unmounted non-primary volumes are left out and use up no id.
                        if(isPrimary || mounted) {
                            int index;
                            if(isPrimary) {
                            	index = 1;
                            }
                            else {
                            	index = idx; 
                            	idx += 1;
                            }
                        	// JSONArray.put at an index past the end pads the gap with nulls,
                        	// which the opt checks below test for.
                        	storagesStats.put(index, getStorageStats(directoryAsString).put("id", index).put("name", name).put("storageType", "external").put("mediaType", mediaType));
                        }
                    }

                    // No volume is given id 0, so the data partition entry is always added here.
                    if (storagesStats.opt(0) == null) {
                        final File dataDirectory = Environment.getDataDirectory();
                        final String dataPath = dataDirectory.getPath();
                        final String dataName = context.getString(R.string.internal_storage);	
                        storagesStats.put(0, getStorageStats(dataPath).put("id", 0).put("name", dataName).put("storageType", "data").put("mediaType", "builtin"));
                    }

                    // When no primary volume was listed, slot 1 is filled from the Environment
                    // external storage calls.
                    if (storagesStats.opt(1) == null) {
                        final File externalDirectory = Environment.getExternalStorageDirectory();
                        final String externalPath = externalDirectory.getPath();
                        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                        final boolean isRemovable = Environment.isExternalStorageRemovable();
                        final boolean isEmulated = Environment.isExternalStorageEmulated();
                        final String mediaType = mounted? (isRemovable? "removable": isEmulated? "emulated" : "builtin") : "removed";
                        String externalName = context.getString(R.string.primary_shared_storage);

                        storagesStats.put(1, getStorageStats(externalPath).put("id", 1).put("name", externalName).put("storageType", "external").put("mediaType", mediaType));
                    }

                    ir.sendArray(storagesStats);
                    return;
                case "platformInfo":
                    final ArrayList<String> platformExtensions = new ArrayList<>();
                    final String MDEPVersion = BuildCompat.MDEP_VERSION.version;
                    
                    // The MDEP version is URI-encoded after the "MDEP/" prefix. With no version
                    // the list stays empty and platformExtensions is omitted.
                    if (!TextUtils.isEmpty(MDEPVersion))
                        platformExtensions.add("MDEP/"+Uri.encode(MDEPVersion));

                    ir.sendJson(new JSONObject()
                            .put("platform", BuildCompat.ADAPI.osName)
                            .put("release", BuildCompat.ADAPI.releaseVersion)
                            .put("arch", BuildCompat.ADAPI.primaryAbi)
                            .putOpt("platformExtensions", platformExtensions.isEmpty() ?
                                    null : new JSONArray(platformExtensions)));
                    return;
            }
        } else if (method.equals("POST") && pathSegments.size() == 1) {
            final String functionName = pathSegments.get(0);
        		switch (functionName) {
                // The raw body text goes to the preference manager's queryString for key 0, and
                // its text result is returned. If the manager is missing, the status is set to 500
                // before the exception.
                case "playerInfo":
                    IPreferenceManager mgr = signageService.getPreferenceManager();
                    if (mgr == null) {
                        ir.response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
                        throw new NullPointerException("PreferenceManagerService disconnected");
                    }
                    ir.sendText(mgr.queryString(0, bodyText));
                    return;
            }
        }

        throw new ServletException("SystemInfoServlet does not support "
                + method + " " + req.getPathInfo());
    }
}
