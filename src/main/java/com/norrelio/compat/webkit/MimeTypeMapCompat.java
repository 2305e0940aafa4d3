package com.norrelio.compat.webkit;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

/**
 * The compat library's MIME type map.
 */
public abstract class MimeTypeMapCompat
{
    /**
     * The platform's MIME type map.
     */
    public static final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * Mapping from MIME types to file extensions, initially empty.
     */
    public static final HashMap mimeToExtension = new HashMap();

    /**
     * Mapping from file extensions to MIME types, initially empty.
     */
    public static final HashMap extensionToMime = new HashMap();

    /**
     * Registers additional MIME types.
     */
    static
    {
        // Extensions the platform map may lack; the first extension in each list is the one
        // mimeToExtension reports.
        registerMimeType(new String[] { "smil", "smi", "sml" }, "application/smil+xml");
        registerMimeType(new String[] { "wgt" }, "application/widget");
        registerMimeType(new String[] { "mhtml", "mht" }, "application/x-mimearchive");
    }

    /**
     * Registers the referenced MIME type with its extensions; the first extension becomes the MIME type's extension.
     *
     * @param extensions the associated extensions
     * @param mimeType   the associated MIME type
     */
    public static void registerMimeType(String[] extensions, String mimeType)
    {
        // An empty list registers nothing. Registering an extension again maps it to the latest
        // MIME type.
        if (extensions.length > 0)
        {
            mimeToExtension.put(mimeType, extensions[0]);
            for (String extension : extensions)
                extensionToMime.put(extension, mimeType);
        }
    }

    /**
     * Returns the referenced file's MIME type, first by consulting the compat library's MIME type maps, and if that fails,
     * by querying the system's MIME type map, and returns {@code null} if both fail.
     *
     * @param filename the referenced file, either a filename or a URI containing a filename
     *
     * @return the MIME type, or {@code null} if it could not be determined
     */
    public static String getMimeType(String filename)
    {
        // Work out the referenced file's extension
        String extension = "";
        if (filename != null)
        {
            // Only the part after the last slash counts, so a dot in a directory name is ignored:
            // "a/b.c/file" has no extension.
            int lastSlash = filename.lastIndexOf('/');
            if (lastSlash >= 0)
                filename = filename.substring(lastSlash + 1);
            if (filename != null)
            {
                int lastDot = filename.lastIndexOf('.');
                // Only the last dot counts, so "clip.tar.gz" gives "gz". A null name or a name
                // without a dot leaves the extension empty. The compat lookup is case-sensitive.
                if (lastDot >= 0)
                    extension = filename.substring(lastDot + 1);
            }
        }

        // Consult the compat library's MIME type map
        String mimeType = (String) extensionToMime.get(extension);
        // Compat entries win over the platform map for the same extension.
        if (mimeType != null)
            return mimeType;

        // Consult the system's MIME type map
        return mimeTypeMap.getMimeTypeFromExtension(extension);
    }
}
