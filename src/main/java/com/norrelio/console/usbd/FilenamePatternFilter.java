/*
 * Accepts names that fully match a regex, optionally only for regular files or directories; with
 * ".*\\.mp4" and TYPE_FILE, a file "a.mp4" passes but a folder "b.mp4" or a file "a.mp4.bak"
 * fails.
 */
package com.norrelio.console.usbd;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class FilenamePatternFilter implements FilenameFilter {

    private int mType;
    private Pattern mPattern;
    public static final int TYPE_ANY = 0x0;
    public static final int TYPE_FILE = 0x01;
    /**
     * TYPE_DIRECTORY is 2; the switch compares exact values, so a combined 3 falls to default and
     * checks only the name.
     */
    public static final int TYPE_DIRECTORY = TYPE_FILE << 1;

    public FilenamePatternFilter(String regex, int type) {
        mPattern = Pattern.compile(regex);
        mType = type;
    }

    @Override
    public boolean accept(File file, String s) {
        switch (mType) {
            case TYPE_DIRECTORY:
                if (!new File(file, s).isDirectory())
                    return false;
                break;
            case TYPE_FILE:
                if (!new File(file, s).isFile())
                    return false;
                break;
            default:
                break;
        }
        return mPattern.matcher(s).matches();
    }
}
