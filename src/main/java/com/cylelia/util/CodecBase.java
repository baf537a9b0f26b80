package com.cylelia.util;

/**
 * Common base of the image decoders and encoders.
 */
public abstract class CodecBase {
}
