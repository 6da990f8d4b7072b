/*
 * Plain mutable holder that pairs a name string with a value string.
 */
package com.teltario.gcmc.push.procotol;

public class NVPair
{
	public String name;
	public String value;
}
