/*
 * Reads the bytes currently available on a non-blocking channel and splits the accumulated text
 * into messages ended by the end marker. Each executeTask call makes one pass: read() fills a
 * 256-byte buffer, onRead appends the text to mIncomingData and dispatches every complete message,
 * and handleMessage forwards SEND payloads to CMUtils. Partial messages stay in mIncomingData
 * between calls, so the same instance must serve a channel for its whole life; TaskRegister
 * attaches one to the channel's selection key for that reason.
 */
package com.teltario.gcmc.push.task;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.gcmc.exception.ChannelClosedException;
import com.teltario.gcmc.exception.TaskFailedException;
import com.teltario.gcmc.push.procotol.Protocol;
import com.teltario.gcmc.util.CMUtils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TaskRead implements Task
{
	private static final String			LOG_TAG						= "LiveDemoSrv3:CMC:TaskRead";

	public static final String			ASUS_PUSH_INTENT_RECEIVE	= "com.teltario.android.push.intent.RECEIVE";

	private static final int			BUFFER_SIZE					= 256;

	protected String					mClientId;
	protected SocketChannel				mChannel;
	protected Context					mContext;
	/**
	 * Text received but not yet closed by the end marker; carries partial messages from one read
	 * to the next.
	 */
	protected String					mIncomingData;

	public TaskRead(String clientId, SocketChannel channel, Context context) {
		mChannel = channel;
		mClientId = clientId;
		mIncomingData = "";
		mContext = context;
	}

	private void handleMessage(String msg)
	{
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(handleMessage) message = [" + msg + "]");

		// Messages without the SEND: prefix are dropped; for "SEND:abc" the handler receives
		// "abc".
		if (!TextUtils.isEmpty(msg) && msg.startsWith(Protocol.SEND.message())) {
			CMUtils.handleSendCommand(msg.substring(Protocol.SEND.length()));
		}
	}

	private void onRead(ByteBuffer readBuf, int bytesTotal)
	{
		String message = new String(readBuf.array(), 0, bytesTotal);

		mIncomingData += message;
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(onRead) mIncomingData: [" + mIncomingData + "]");

		while (true)
		{
			// Example: for "SEND:a;;END;;SEND:b" the first pass dispatches "SEND:a" and keeps
			// "SEND:b"; the second pass finds no marker and returns, leaving "SEND:b" to be
			// completed by a later read.
			int messageEnd = mIncomingData.indexOf(Protocol.MESSAGE_END.message());

			if (messageEnd == -1)
			{
				if (mIncomingData.length() > 0)
					if (ZLogger.isDebug)
						ZLogger.v(LOG_TAG, "(onRead) mIncomingData: [" + mIncomingData + "] has no MESSAGE_END");
				return;
			}

			String fullMessage = mIncomingData.substring(0, messageEnd);
			if (messageEnd == (mIncomingData.length() - 1))
				mIncomingData = "";
			else
				// keep whatever follows the end marker for the next message
				mIncomingData = mIncomingData.substring(messageEnd
						+ Protocol.MESSAGE_END.length());
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(onRead) Get Message: [" + fullMessage + "]");
			handleMessage(fullMessage);
		}
	}

	private void read() throws IOException, ChannelClosedException
	{
		if (ZLogger.isDebug)
		{
			SocketAddress remoteAddress = mChannel.socket().getRemoteSocketAddress();
			ZLogger.d(LOG_TAG, "(read) Reading from = [" + remoteAddress + "]");
		}

		int bytesTotal = 0;
		int bytesOp = 0;

		ByteBuffer readBuf = ByteBuffer.allocate(BUFFER_SIZE);

		// Reading from socket
		if (ZLogger.isDebug)
		{
			boolean hasRemaining = readBuf.hasRemaining();
			ZLogger.d(LOG_TAG, "(read) readBuf.hasRemaining() = [" + hasRemaining + "]");
		}
		// Stops when the buffer is full (256 bytes), when read returns 0 because nothing more is
		// available, or when it returns -1 at end of stream; any extra bytes wait for the next
		// selector wake-up.
		while (readBuf.hasRemaining()) {
			bytesOp = mChannel.read(readBuf);

			if (bytesOp > 0)
				bytesTotal += bytesOp;
			else
				break;
		}
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(read) bytesOp = [" + bytesOp + "], bytesTotal = [" + bytesTotal + "]");

		// Received data takes priority: if bytes arrived before -1 was seen, the close is handled
		// on a later call, when read returns -1 straight away.
		if (bytesTotal > 0)
		{
			readBuf.flip();
			onRead(readBuf, bytesTotal);
			readBuf.compact(); // remove part of message that has already been
								// read
		}
		else if (bytesOp == -1)// Reach the end-of-stream
		{
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(read) peer closed read channel");

			// Closing the channel also cancels its selection key, so the selector stops reporting
			// it.
			mChannel.close();
			throw new ChannelClosedException();
		}
	}

	@Override
	public void executeTask() throws TaskFailedException, ChannelClosedException
	{
		try
		{
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(executeTask) read();");
			read();
		}
		catch (IOException e)
		{
			// ChannelClosedException from read passes through unchanged; only IOException is
			// wrapped.
			throw new TaskFailedException("(executeTask) I/O exception while read message: ", e);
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
