/*
 * Renders the app's own icon into PNG bytes once during init and serves those bytes on each GET.
 * init draws the icon into a bitmap, compresses it and keeps the result in pngIcon. openResource
 * wraps the bytes in a fresh stream per request, and writeResponse sends it.
 */
package com.norrelio.adapi.servlet;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class LauncherIconServlet extends LauncherServlet
{
    public byte[] pngIcon;

    @Override
    public final void init(ServletConfig sc) throws ServletException
    {
        super.init(sc);
        try
        {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            Drawable icon = pm.getApplicationIcon(pkgName);
            int width  = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            Bitmap map = null;
            // An icon up to 64 px in each direction, such as 48x48, keeps its intrinsic size. A
            // larger icon, or one with no intrinsic size (-1), is drawn into 64x64, because
            // setBounds below stretches the drawable to fit the canvas.
            if (width > 0
                    && width <= 64
                    && height > 0
                    && height <= 64)
                map = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            else
                map = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(map);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
            {
                map.compress(Bitmap.CompressFormat.PNG, 100, baos);
                pngIcon = baos.toByteArray();
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }
    }

    @Override
    public final Object openResource(HttpServletRequest request)
            throws FileNotFoundException
    {
        // Any failure in init leaves pngIcon null, and the exception thrown here becomes a 404 in
        // writeResponse.
        if (pngIcon == null)
            throw new FileNotFoundException();
        return new ByteArrayInputStream(pngIcon);
    }
}
