/*
 * Builds a Commons Text substitutor over AdapiStringLookup. Encode options turn off nested
 * substitution in values and in variable names; without them, both are on.
 */
package com.norrelio.util;

import android.content.Context;

import org.apache.commons.text.StringSubstitutor;

public class AdapiStringSubstitutor {
    public final StringSubstitutor substitutor;

    public AdapiStringSubstitutor(final Context context, final EncodeOptions encodeOptions) {
        substitutor = new StringSubstitutor(new AdapiStringLookup(context, encodeOptions));

        substitutor.setDisableSubstitutionInValues(!(encodeOptions == null));

        substitutor.setEnableSubstitutionInVariables(encodeOptions == null);
    }
}
