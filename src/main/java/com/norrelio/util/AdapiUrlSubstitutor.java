/*
 * Substitutes variables in a URL with encoding on, so each resolved value is percent-encoded and
 * not searched for further variables.
 */
package com.norrelio.util;

import android.content.Context;

public class AdapiUrlSubstitutor extends AdapiStringSubstitutor {
    public AdapiUrlSubstitutor(final Context context, final EncodeOptions encodeOptions) {
        super(context, encodeOptions);
    }

    public static String substitute(final Context context, final String url) {
        return (new AdapiUrlSubstitutor(context, new EncodeOptions())).substitutor.replace(url);
    }
}
