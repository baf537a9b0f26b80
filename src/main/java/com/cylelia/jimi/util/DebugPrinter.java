package com.cylelia.jimi.util;

public class DebugPrinter
{
	/**
	 * Only the IfEnabled methods check this flag; println and print always write.
	 */
	public static boolean enabled = true;
	
	
	public static void println(String msg)
	{
		System.out.println(msg);
	}


	public static void print(String msg)
	{
		System.out.print(msg);
	}
	
	
	public static void printlnIfEnabled(String msg)
	{
		if(enabled) {System.out.println(msg);}
	}
	
	
	public static void printIfEnabled(String msg)
	{
		if(enabled) {System.out.print(msg);}
	}


	public static void dumpHex(byte[] _bytes)
	{
		// Values are not zero-padded (for example x5) and a line break follows every 16th value,
		// so a partial last line gets none.
		for(int _b=0;_b<_bytes.length;_b++)
		{
			System.out.print("x"+Integer.toHexString(_bytes[_b]&255)+" ");
			if((_b&15)==15)
			{
				System.out.println("");
			}
		}		
	}


	public static void dumpHex(int[] _bytes)
	{
		for(int _b=0;_b<_bytes.length;_b++)
		{
			System.out.print("x"+Integer.toHexString(_bytes[_b])+" ");
			if((_b&15)==15)
			{
				System.out.println("");
			}
		}		
	}


	public static void dumpHexIfEnabled(byte[] _bytes)
	{
		if(enabled) {dumpHex(_bytes);}
	}
	
	
	static void sleep(int millis)
	{
		// An interrupt ends the wait early and is swallowed here.
		try {Thread.sleep(millis);}
		catch (InterruptedException e) {/* ignore */}
	}
}
