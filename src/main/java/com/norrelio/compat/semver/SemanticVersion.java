/*
 * Parses a version string into core, pre-release and build identifier lists plus any unparsed
 * remainder, trying the strict pattern before the loose one. Numeric identifiers become Integer
 * and others stay String, which equality, hashing and compareIdentifiers all rely on. toString
 * rebuilds the text from these parts, so unmatched text such as a leading "v" survives only
 * through the remainder.
 */
package com.norrelio.compat.semver;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SemanticVersion {
    /**
     * MajorNumber.MinorNumber.PatchNumber(-PreReleaseLabel)(+BuildMetadata)
     */
    public static final Pattern strictPattern = Pattern.compile(
            "^((?:(?<=[^.])[.](?=[^.])|0(?![0-9])|[1-9][0-9]*(?![0-9])){5}(?<![.]))([-](?:(?<=[^.])[.](?=[^.])|[-a-zA-Z0-9]+)+(?<![.])|)([+](?:(?<=[^.])[.](?=[^.])|[-a-zA-Z0-9]+)+(?<![.])|)()$"
    );

    /**
     * Allows any count of core numbers, a pre-release part running up to the first '+', and a
     * build part taking the rest; text that cannot continue the core, such as "rc1" in "1.2.3rc1",
     * lands in group 4.
     */
    public static final Pattern loosePattern = Pattern.compile(
            "^((?:(?<=[^.])[.](?=[^.])|0(?![0-9])|[1-9][0-9]*(?![0-9]))*(?<![.]))([-][^+]*|)([+].*|)(.*)$"
    );


    public final List coreParts;
    public final List preReleaseParts, buildParts;
    public final String remainder;

    public SemanticVersion(String s) {
        Matcher matcher = strictPattern.matcher(s);
        // The matcher is replaced only when the strict match fails, so the group reads below come
        // from whichever pattern matched.
        if(matcher.matches() || (matcher = loosePattern.matcher(s)).matches()) {
            coreParts = parseIdentifiers(matcher.group(1), null);
            preReleaseParts = parseIdentifiers(matcher.group(2), "-");
            buildParts = parseIdentifiers(matcher.group(3), "+");
            remainder = matcher.group(4);
        }
        else {
            coreParts = Collections.emptyList();
            preReleaseParts = Collections.emptyList();
            buildParts = Collections.emptyList();
            remainder = s;
        }
    }


    @SuppressWarnings("unchecked")
    public static int compareIdentifiers(List aList, List bList) {
        if(aList.isEmpty()) return -bList.size();
        if(bList.isEmpty()) return aList.size();

        int maxItems = Math.max(aList.size(), bList.size());
        int result = 0;

        for(int i = 0; i < maxItems && result == 0; i++) {
            Object A = (i < aList.size() ? aList.get(i) : null), B = (i < bList.size() ? bList.get(i) : null);

            result =
                    (A != null ?
                            (B != null ?
                                    (A.equals("") ?
                                            (B.equals("") ?
                                                    0 : Integer.MIN_VALUE
                                            ) : (B.equals("") ?
                                                    Integer.MAX_VALUE :
                                                    // Both identifiers are non-empty
                                                    (A instanceof Integer ?
                                                            (B instanceof Integer ? ((Integer)A)-((Integer)B) : Integer.MIN_VALUE) :
                                                            (B instanceof Integer ? Integer.MAX_VALUE : A.toString().compareTo(B.toString()))
                                                    )
                                            )) : Integer.MAX_VALUE
                            ) : (B != null ? Integer.MIN_VALUE : 0)
                    );
        }

        return result;
    }

    public static List parseIdentifiers(String identifiers, String removePrefix) {
        if(TextUtils.isEmpty(identifiers)) return Collections.emptyList();

        // Drops only the captured leading separator, so "-rc.1" becomes "rc.1" and then ["rc", 1].
        if(removePrefix != null && identifiers.startsWith(removePrefix)) identifiers = identifiers.substring(removePrefix.length());

        // split keeps inner empty strings, so "a..b" yields "a", "", "b"; the copy makes the list
        // writable for the conversion below.
        List list = new ArrayList(Arrays.asList(identifiers.split("[.]")));

        for(int i = 0;i < list.size();i++) {
            String value = (String)list.get(i);
            if(value.matches("^(0|[1-9][0-9]*)$")) {
                try {
                    // A digit run too large for an int, such as "99999999999", throws here and
                    // stays a String.
                    list.set(i, new Integer(value));
                }
                catch(Exception e) {}
            }
        }

        return Collections.unmodifiableList(list);
    }


    @Override
    public final boolean equals(Object obj) {
        if(!(obj instanceof SemanticVersion)) return false;

        SemanticVersion other = (SemanticVersion)obj;
        return
                coreParts.equals(other.coreParts) &&
                        preReleaseParts.equals(other.preReleaseParts) &&
                        buildParts.equals(other.buildParts) &&
                        remainder.equals(other.remainder);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{coreParts, preReleaseParts, buildParts, remainder});
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        if(!coreParts.isEmpty()) {
            stringBuilder.append(TextUtils.join(".",coreParts));
        }

        if(!preReleaseParts.isEmpty()) {
            stringBuilder.append("-");
            stringBuilder.append(TextUtils.join(".",preReleaseParts));
        }

        if(!buildParts.isEmpty()) {
            stringBuilder.append("+");
            stringBuilder.append(TextUtils.join(".",buildParts));
        }

        if(!remainder.isEmpty()) {
            stringBuilder.append(remainder);
        }

        return stringBuilder.toString();
    }
}
