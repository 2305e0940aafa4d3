/*
 * Resolves keys of the form "name" or "name:argument" for Apache Commons Text substitution from
 * one static table of values and producers. lookup splits the key at its first colon, fetches the
 * table entry and dispatches on its type. StringLookup entries get the argument, or an empty
 * string. ContextStringLookup entries get the context and the argument. Context producers and
 * constant values answer only when there is no argument. When encode options are set, the result
 * is passed through Uri.encode. supplementVersion trims a version string to its leading numeric
 * parts.
 */
package com.norrelio.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.lookup.StringLookup;
import org.apache.commons.text.lookup.StringLookupFactory;

public class AdapiStringLookup implements StringLookup {
    /**
     * The put override lets the static block register Build and BuildCompat values that may be
     * null: such keys are simply absent, and lookup then returns null for them.
     */
    public static class LookupTable<K, V> extends Hashtable<K, V> {
        private LookupTable() {
        }

        // a null value removes the key instead of throwing
        @Override
        public final Object put(final Object key, final Object value) {
            return value == null ? super.remove(key) : super.put((K)key, (V)value);
        }
    }

    public static final LookupTable lookupTable;

    static {
        lookupTable = new LookupTable();

        // identifiers
        lookupTable.put("device", Build.DEVICE);
        lookupTable.put("modelName", BuildCompat.ADAPI.modelName);
        // How these entries answer depends on which lookup interface their class implements. An
        // entry implementing none is used through toString, and only when no argument is given.
        lookupTable.put("playerId", new StringFunction(0));
        lookupTable.put("serialNumber", new StringFunction(1));
        lookupTable.put("playerName", new StringFunction(2));
        lookupTable.put("deviceName", new StringFunction(3));

        // versions
        lookupTable.put("firmwareVersion", new PropertyLookup(0));
        lookupTable.put("softwareVersion", new PropertyLookup(1));

        // metadata
        lookupTable.put("metadata", new PropertyLookup(2));

        // StringLookupFactory
        final StringLookupFactory factory = StringLookupFactory.INSTANCE;
        // Commons Text lookups receive the text after the colon, so "urlEncoder:a b" encodes "a
        // b"; with no colon they receive an empty string.
        lookupTable.put("base64Decoder", factory.base64DecoderStringLookup());
        lookupTable.put("base64Encoder", factory.base64EncoderStringLookup());
        lookupTable.put("date", factory.dateStringLookup());
        lookupTable.put("urlDecoder", factory.urlDecoderStringLookup());
        lookupTable.put("urlEncoder", factory.urlEncoderStringLookup());
        lookupTable.put("xmlDecoder", factory.xmlDecoderStringLookup());
        lookupTable.put("xmlEncoder", factory.xmlEncoderStringLookup());
    }

    public final Context context;
    /**
     * When non-null, lookup URL-encodes every result; only whether it is present is checked, not
     * what it contains.
     */
    public final EncodeOptions encodeOptions;

    public AdapiStringLookup(final Context context, final EncodeOptions options) {
        this.context = context;
        this.encodeOptions = options;
    }

    public interface ContextStringLookup {
        String lookup(final Context context, final String value);
    }

    public interface ContextStringProducer {
        String produce(final Context context);
    }

    /**
     * Each token is either a number without a leading zero or a single dot between two non-dots,
     * and {1} takes one token. So "10.2.3" yields "10", while "v1" and "01" do not match.
     */
    public static final Pattern majorPattern = Pattern.compile("^((?:(?<=[^.])[.](?=[^.])|0(?![0-9])|[1-9][0-9]*(?![0-9])){1}(?<![.])).*$");
    /**
     * {3} takes three tokens, number, dot, number, so "10.2.3" yields "10.2". A lone "10" does not
     * match and gives an empty result.
     */
    public static final Pattern majorMinorPattern = Pattern.compile("^((?:(?<=[^.])[.](?=[^.])|0(?![0-9])|[1-9][0-9]*(?![0-9])){3}(?<![.])).*$");
    /**
     * The + takes as many tokens as it can: "10.2.3-beta" yields "10.2.3". "1.2." yields "1.2",
     * because a dot with nothing after it is not a token.
     */
    public static final Pattern numbersPattern = Pattern.compile("^((?:(?<=[^.])[.](?=[^.])|0(?![0-9])|[1-9][0-9]*(?![0-9]))+(?<![.])).*$");

    /**
     * Returns version unchanged for a null or empty supplement. Returns an empty string when
     * version is null or its start fits no pattern. Returns null, with an error log, for an
     * unknown supplement.
     */
    public static String supplementVersion(final String version, final String supplement) {
        if (TextUtils.isEmpty(supplement)) {
            return version;
        } else {
            switch (supplement) {
                case "major": {
                    String result = "";
                    if (version != null) {
                        final Matcher matcher = majorPattern.matcher(version);
                        if (matcher.matches()) {
                            result = matcher.group(1);
                        }
                    }
                    return result;
                }
                case "major.minor": {
                    String result = "";
                    if (version != null) {
                        final Matcher matcher = majorMinorPattern.matcher(version);
                        if (matcher.matches()) {
                            result = matcher.group(1);
                        }
                    }
                    return result;
                }
                case "numbers": {
                    String result = "";
                    if (version != null) {
                        final Matcher matcher = numbersPattern.matcher(version);
                        if (matcher.matches()) {
                            result = matcher.group(1);
                        }
                    }
                    return result;
                }
                default: {
                    Log.e("AdapiStringLookup", "version supplement \"" + supplement + "\" is not supported");
                    return null;
                }
            }
        }
    }

    @Override
    public final String lookup(final String key) {
        String lookupKey;
        String lookupValue;

        // Only the first colon splits the key, so "date:yyyy-MM-dd HH:mm" passes "yyyy-MM-dd
        // HH:mm" whole as the argument.
        final int colonIndex = key.indexOf(':');
        if (colonIndex < 0) {
            lookupKey = key;
            lookupValue = null;
        } else {
            lookupKey = key.substring(0, colonIndex);
            lookupValue = key.substring(colonIndex + 1);
        }

        String result = null;
        final Object producer = lookupTable.get(lookupKey);
        if (producer != null) {
            if (producer instanceof StringLookup) {
                // A missing argument becomes "" for Commons Text lookups, while
                // ContextStringLookup entries receive null in that case.
                result = ((StringLookup)producer).lookup(lookupValue != null ? lookupValue : "");
            } else if (producer instanceof ContextStringLookup) {
                result = ((ContextStringLookup)producer).lookup(context, lookupValue);
            } else if (lookupValue == null) {
                if (producer instanceof ContextStringProducer) {
                    result = ((ContextStringProducer)producer).produce(context);
                } else {
                    result = producer.toString();
                }
            }
        }

        if (encodeOptions != null) {
            // Every result is percent-encoded here, whichever entry produced it, so for example a
            // space becomes %20.
            result = Uri.encode(result);
        }

        return result;
    }
}
