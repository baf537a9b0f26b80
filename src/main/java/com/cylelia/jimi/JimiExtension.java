package com.cylelia.jimi;

/**
 * The decoders and encoders an extension adds, as Jimi.addExtension registers
 * them.
 */
public interface JimiExtension
{
	public String
	getName();


	public boolean
	isCompatibleWith(String versionName);


	public String[]
	getDecoderTypes();


	/**
	 * @return the class name of the decoder for the type
	 */
	public String
	getDecoder(String typeId);


	public String[]
	getEncoderTypes();


	/**
	 * @return the class name of the encoder for the type
	 */
	public String
	getEncoder(String typeId);

} // interface JimiExtension
