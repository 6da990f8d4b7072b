/*
 * Builds and sends the message that registers a client with the push server, then switches the
 * channel to non-blocking and registers it with the selector for reads. The message is
 * REGISTER:<clientId>;;<password>;;END;;, where the password comes from a fixed server id, the
 * client id and a shared secret, hashed with MD5 and Base64-encoded with URL-style substitutions.
 * Sending itself is inherited from TaskWrite, which writes the mMessage buffer prepared here.
 */
package com.teltario.gcmc.push.task;

import android.content.Context;
import android.os.Build;

import com.teltario.gcmc.exception.ChannelClosedException;
import com.teltario.gcmc.exception.TaskFailedException;
import com.teltario.gcmc.push.procotol.Protocol;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TaskRegister extends TaskWrite
{
	private static final String	LOG_TAG				= "LiveDemoSrv3:CMC:TaskRegister";

	private static final String	PRODUCTION_SERVER_ID	= "AsusDMServer";
	private static final String	SHARED_SECRET		= "SHARED_SECRET_PLACEHOLDER";

	/**
	 * MD5 always yields 16 bytes, so the Base64 form is always 24 characters ending in "=="; the
	 * input is encoded with the platform default charset.
	 */
	private static String getHash(String input) throws NoSuchAlgorithmException
	{
		String output;
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(input.getBytes());
		output = new String(org.apache.commons.codec.binary.Base64.encodeBase64(md.digest()));
		return output;
	}

	/**
	 * Concatenates the three parts, hashes them, swaps "+" for "m" and "/" for "f", then strips
	 * the "=" padding, which leaves 22 characters for an MD5 digest. Returns null if MD5 is
	 * unavailable.
	 */
	private static String getSecretPW(String strSeverID, String strClientID, String strSharedSecret)
	{
		String seed = strSeverID + strClientID + strSharedSecret;
		String md5 = null;
		try
		{
			md5 = getHash(seed);
			md5 = md5.replace("+", "m");
			md5 = md5.replace("/", "f");
			if (md5.endsWith("=="))
				md5 = md5.substring(0, md5.length() - 2);
			else if (md5.endsWith("="))
				md5 = md5.substring(0, md5.length() - 1);

		}
		catch (NoSuchAlgorithmException e)
		{
			ZLogger.e(LOG_TAG, e);
		}
		return md5;
	}

	private static String getSecretPW(String strSeverID, String strClientID)
	{
		return getSecretPW(strSeverID, strClientID, SHARED_SECRET);
	}

	public TaskRegister(String clientId, SocketChannel channel, Selector selector, Context context) {
		// The client id also goes to TaskWrite as its message, but the SEND frame built there is
		// replaced below by the register frame.
		super(clientId, clientId, channel, selector, context);

		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(TaskRegister) SystemUtils.initSysProp()");

		SystemUtils.initSysProp(context);

		StringBuilder msg = new StringBuilder();
		msg.append(Protocol.REGISTER.message()).append(clientId).append(Protocol.MESSAGE_SEPARATOR.message())
				.append(getSecretPW(PRODUCTION_SERVER_ID, clientId))
				.append(Protocol.MESSAGE_END.message());
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(TaskRegister) register id = [" + clientId + "]");
		mMessage = ByteBuffer.wrap(msg.toString().getBytes());
	}

	@Override
	public void executeTask() throws TaskFailedException, ChannelClosedException
	{
		try
		{
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(executeTask) super.executeTask();");

			// The channel is still blocking here, so the inherited single write sends the whole
			// register message before the mode changes.
			super.executeTask();
			// Non-blocking mode must be set before register, which throws
			// IllegalBlockingModeException on a blocking channel.
			mChannel.configureBlocking(false);
			// The new TaskRead becomes the key's attachment, so the selector loop can find the
			// reader and its buffered partial data when the channel becomes readable.
			mChannel.register(mSelector, SelectionKey.OP_READ, new TaskRead(mClientId, mChannel, mContext));

			if (ZLogger.isDebug)
			{
				if (Build.TYPE.toLowerCase().contains("debug"))
				{
					ZLogger.d(LOG_TAG, "(executeTask) send register info : [" + mClientId + "]");
				}
			}
		}
		catch (ClosedChannelException e)
		{
			ZLogger.e(LOG_TAG, e);
			// ClosedChannelException is a subclass of IOException, so it must be caught before the
			// general IOException handler below.
			throw new TaskFailedException("ClosedChannelException while register ", e);
		}
		catch (TaskFailedException e)
		{
			ZLogger.e(LOG_TAG, e);
			throw new TaskFailedException("TaskFailedException while register ", e);
		}
		catch (IOException e)
		{
			ZLogger.e(LOG_TAG, e);
			throw new TaskFailedException("IOException while register ", e);
		}
	}

}
