/*
 * Serves the launcher's static web files from the app's Android assets under the webapps/launcher
 * folder; writeResponse sends the stream that openResource opens.
 */
package com.norrelio.adapi.servlet;

import android.content.res.AssetManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class LauncherAssetServlet extends LauncherServlet
{
    public AssetManager assets;

    @Override
    public final void init(ServletConfig sc) throws ServletException
    {
        super.init(sc);
        // The assets come from context, which super.init fills in, so that call must come first.
        this.assets = context.getAssets();
    }

    @Override
    public final Object openResource(HttpServletRequest request)
            throws IOException
    {
        // E.g. path info "/css/app.css" opens the asset "webapps/launcher/css/app.css". A missing
        // asset throws FileNotFoundException, which writeResponse turns into a 404.
        String requestPath = request.getPathInfo();
        if (null != requestPath)
            requestPath = "webapps/launcher".concat(requestPath);
        else
            requestPath = "webapps/launcher";
        return assets.open(requestPath);
    }
}
