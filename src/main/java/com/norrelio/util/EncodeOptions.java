package com.norrelio.util;

/**
 * Given to AdapiStringLookup, it asks for every looked-up value to be percent-encoded (and to
 * AdapiStringSubstitutor, for values not to be expanded again). Only its presence is read.
 */
public class EncodeOptions {
}
