/*
 * Lists the text tokens of a line-based wire protocol: command prefixes, field labels and message
 * delimiters. Each constant stores its token upper-cased and caches its length, so callers can
 * test a prefix with message() and strip it with substring(length()).
 */
package com.teltario.gcmc.push.procotol;

import com.teltario.livedemoservice.tool.ZLogger;

public enum Protocol
{
	REGISTER("REGISTER:"), SEND("SEND:"),

	MESSAGE_END(";;end;;"), MESSAGE_SEPARATOR(";;"),

	MESSAGE_TIME("TIME:"),

	ACTION("ACTION:"),

	PACKAGE0("PACKAGE0:"),

	PACK0("PACK0:"),

	CATEGORY("CATEGORY:"),

	N1("N1:"),

	V1("V1:"),

	N2("N2:"),

	V2("V2:"),

	N3("N3:"),

	V3("V3:"),

	N4("N4:"),

	V4("V4:");

	private static final String	LOG_TAG	= "LiveDemoSrv3:GCMC:Protocol";

	private String				mMessage;
	private int					mLength;

	Protocol(String msg) {
		// Because tokens are upper-cased, the end marker is matched as ";;END;;", so a peer must
		// send it in upper case for TaskRead to find it.
		mMessage = msg.toUpperCase();
		mLength = mMessage.length();
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(Protocol) message = [" + message() + "], length = [" + length() + "]");

	}

	public String message()
	{
		return mMessage;
	}

	public int length()
	{
		return mLength;
	}
}
