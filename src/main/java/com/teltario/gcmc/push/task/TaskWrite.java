/*
 * Frames a payload as SEND:<payload>;;END;; and writes it to the channel in one write call.
 * mMessage is built once in the constructor; subclasses such as TaskRegister overwrite it before
 * executeTask runs. A write failure surfaces as ChannelClosedException, not TaskFailedException.
 */
package com.teltario.gcmc.push.task;

import android.content.Context;

import com.teltario.gcmc.exception.ChannelClosedException;
import com.teltario.gcmc.exception.TaskFailedException;
import com.teltario.gcmc.push.procotol.Protocol;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TaskWrite implements Task
{
	private static final String	LOG_TAG	= "LiveDemoSrv3:CMC:TaskWrite";

	protected ByteBuffer		mMessage;
	protected SocketChannel		mChannel;
	protected Selector			mSelector;
	protected String			mClientId;
	protected Context			mContext;

	public TaskWrite(String clientId, String msg, SocketChannel channel, Selector selector, Context context) {
		// The frame is encoded with the platform default charset, and wrap leaves the buffer
		// positioned at 0, ready to write.
		mMessage = ByteBuffer.wrap((Protocol.SEND.message() + msg + Protocol.MESSAGE_END.message()).getBytes());
		mChannel = channel;
		mSelector = selector;
		mClientId = clientId;
		mContext = context;
	}

	@Override
	public void executeTask() throws TaskFailedException, ChannelClosedException
	{
		try
		{
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(executeTask) mChannel.write:[" + mMessage + "] start");
			// On a blocking channel one write sends every remaining byte; on a non-blocking
			// channel it may send only part, and the buffer position then marks where it stopped.
			mChannel.write(mMessage);
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(executeTask) mChannel.write:[" + mMessage + "] end");
		}
		catch (IOException e)
		{
			throw new ChannelClosedException("I/O exception while processing the message: " + mMessage, e);
		}
	}

	@Override
	public SocketChannel getSocketChannel() {
		return mChannel;
	}

	@Override
	public String getClientId() {
		return mClientId;
	}
}
