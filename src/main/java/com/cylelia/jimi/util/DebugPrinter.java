/*
 * Static console helpers; the plain methods always print to standard output, while the IfEnabled
 * variants first check the shared enabled flag.
 */
package com.cylelia.jimi.util;

public class DebugPrinter
{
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


	public static void dumpHex(byte[] bytes)
	{
		for(int i=0;i<bytes.length;i++)
		{
			// Masking with 255 turns a signed byte into 0..255, so -1 prints as xff, not
			// xffffffff.
			System.out.print("x"+Integer.toHexString(bytes[i]&255)+" ");
			// Ends the line after every sixteenth value, at i = 15, 31 and so on.
			if((i&15)==15)
			{
				System.out.println("");
			}
		}		
	}


	public static void dumpHex(int[] bytes)
	{
		for(int i=0;i<bytes.length;i++)
		{
			// Negative ints print as eight hex digits, since they are not masked.
			System.out.print("x"+Integer.toHexString(bytes[i])+" ");
			if((i&15)==15)
			{
				System.out.println("");
			}
		}		
	}


	public static void dumpHexIfEnabled(byte[] bytes)
	{
		if(enabled) {dumpHex(bytes);}
	}
	
	
	static void sleep(int millis)
	{
		try {Thread.sleep(millis);}
		catch (InterruptedException e) {/* ignore */}
	}
}
