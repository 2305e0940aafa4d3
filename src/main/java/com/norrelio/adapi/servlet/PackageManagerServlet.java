/*
 * Answers two POST calls named by a single path segment: getPackageInfo, which replies with a JSON
 * summary of an installed package or null when it cannot be found, and hasSystemFeature, which
 * replies with a boolean. In the request body, canonicalPackageName wins over packageName, and the
 * canonical name is passed through PackageManagerCompat before the lookup. Any other HTTP method,
 * path depth or function name ends in a ServletException.
 */
package com.norrelio.adapi.servlet;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.norrelio.compat.pm.PackageManagerCompat;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageManagerServlet extends AdapiServlet {
	@Override
	public final synchronized void handleRequest(NorreLioRequest ir) throws ServletException,
	JSONException {

		final PackageManager pm = context.getPackageManager();
		final PackageManagerCompat pmc = PackageManagerCompat.fromContext(context);
		final String method = ir.request.getMethod();
		final List<String> pathSegments = ir.getPathSegments();
		final JSONObject body = ir.body;

		// Only a POST whose path has exactly one segment is dispatched, so "/getPackageInfo"
		// matches while "/a/b" skips straight to the exception at the end.
		if (method.equals("POST") && pathSegments.size() == 1) {
			final String functionName = pathSegments.get(0);
			switch(functionName) {
			case "getPackageInfo":
				try {
					final Object packageNameOption = body.opt("canonicalPackageName");
					final String canonicalPackageName = packageNameOption instanceof String?
							(String) packageNameOption: null;
					final Object localNameOption = body.optString("packageName");
					final String localPackageName = localNameOption instanceof String? (String) localNameOption: null;
					final PackageInfo pkgInfo;
					// A missing name and an empty name both count as absent. With neither name
					// present, the thrown NameNotFoundException is caught below, so the caller
					// gets a null reply rather than an error.
					if (!TextUtils.isEmpty(canonicalPackageName))
						pkgInfo = pm.getPackageInfo(pmc.toCurrentPackageName(canonicalPackageName), 0);
					else if (!TextUtils.isEmpty(localPackageName))
						pkgInfo = pm.getPackageInfo(localPackageName, 0);
					else
						throw new PackageManager.NameNotFoundException();
					ir.sendJson(new JSONObject()
							.put("firstInstallTime", pkgInfo.firstInstallTime)
							.put("lastUpdateTime", pkgInfo.lastUpdateTime)
							.put("packageName", pkgInfo.packageName)
							.put("versionCode", pkgInfo.versionCode)
							.put("versionName", pkgInfo.versionName));
				} catch (PackageManager.NameNotFoundException e1) {
					ir.sendNull();
				}
				// Returning here keeps a handled call from falling through to the
				// unsupported-request exception.
				return;
			case "hasSystemFeature":
				final Object featureNameOption = body.opt("featureName");
				final String featureName = featureNameOption instanceof String?
						(String) featureNameOption: null;
						// A missing or non-string featureName gives false without querying the
						// PackageManager.
						ir.sendBoolean(featureName != null && pm.hasSystemFeature(featureName));
						return;
			}
		}
		throw new ServletException("PackageManagerServlet does not support " + method + " " + ir.request
				.getPathInfo());
	}
}
