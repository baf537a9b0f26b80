package com.cylelia.jimi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The decoders and encoders known by type. Keys are "jimi.decoder.<type>" and
 * "jimi.encoder.<type>", values the class name of the codec.
 */
class CodecRegistry
{
	static final String DECODER_PREFIX = "jimi.decoder.";
	static final String ENCODER_PREFIX = "jimi.encoder.";

	static Hashtable registeredCodecs = new Hashtable();

	static
	{
		registeredCodecs.put(DECODER_PREFIX + "image/gif", GifDecoder.class.getName());
		registeredCodecs.put(ENCODER_PREFIX + "image/gif", GifEncoder.class.getName());
		// read by the AWT toolkit
		registeredCodecs.put(DECODER_PREFIX + "image/png", DirectImageReader.class.getName());
		registeredCodecs.put(DECODER_PREFIX + "image/jpg", DirectImageReader.class.getName());
		registeredCodecs.put(ENCODER_PREFIX + "image/png", PngEncoder.class.getName());
		registeredCodecs.put(ENCODER_PREFIX + "image/jpg", JpegEncoder.class.getName());
	}

	/**
	 * @return a new instance of the codec registered under the key, or null
	 * when none is
	 */
	static Object lookupCodec(String key) throws JimiException
	{
		String className = (String)registeredCodecs.get(key);
		if (className == null)
			return null;
		try
		{
			return Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			throw new JimiException("Cannot create codec " + className + ": " + e);
		}
	}

	static String[] decoderTypes()
	{
		return typesWithPrefix(DECODER_PREFIX);
	}

	static String[] encoderTypes()
	{
		return typesWithPrefix(ENCODER_PREFIX);
	}

	private static String[] typesWithPrefix(String prefix)
	{
		Vector types = new Vector();
		for (Enumeration keys = registeredCodecs.keys(); keys.hasMoreElements();)
		{
			String key = (String)keys.nextElement();
			if (key.startsWith(prefix))
				types.addElement(key.substring(prefix.length()));
		}
		String[] result = new String[types.size()];
		types.copyInto(result);
		return result;
	}
}
