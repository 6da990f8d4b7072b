/*
 * Opens a blocking TCP connection to the push server and hands it straight to a registration task.
 * executeTask initialises system properties, connects, then runs TaskRegister on the new channel,
 * which sends the register message and registers a reader with the shared selector. The push retry
 * index is reset to zero only after both steps succeed. Any IOException is logged and rethrown as
 * TaskFailedException.
 */
package com.teltario.gcmc.push.task;

import android.content.Context;

import com.teltario.gcmc.exception.ChannelClosedException;
import com.teltario.gcmc.exception.TaskFailedException;
import com.teltario.gcmc.push.PushRegistryManager;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TaskConnection implements Task
{
	private static final String	LOG_TAG	= "LiveDemoSrv3:CMC:TaskConnection";

	protected String			mClientId;
	protected InetAddress		mHostAddress;
	protected int				mPort;
	protected Selector			mSelector;
	protected Context			mContext;
	protected SocketChannel		msChannel;

	public TaskConnection(String clientId, InetAddress hostAddress, int port, Selector selector, Context context) {
		mClientId = clientId;
		mHostAddress = hostAddress;
		mPort = port;
		mSelector = selector;
		mContext = context;
	}

	/**
	 * A newly opened channel is blocking, so connect waits until it completes or fails; on failure
	 * the channel is closed before rethrowing so the socket does not leak. A read timeout of 0
	 * means no timeout.
	 */
	private SocketChannel initiateConnection() throws IOException
	{
		SocketChannel sChannel = SocketChannel.open();

		Socket socket = sChannel.socket();
		socket.setSoTimeout(0); // define read time out

		try {
			sChannel.connect(new InetSocketAddress(mHostAddress, mPort));
		} catch (IOException e) {
			sChannel.close();
			throw e;
		}

		return sChannel;
	}

	@Override
	public void executeTask() throws TaskFailedException, ChannelClosedException
	{
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(executeTask) SystemUtils.initSysProp()");

		SystemUtils.initSysProp(mContext);

		try {
			// msChannel is assigned only when connect succeeds, so it stays null until the first
			// successful connection.
			msChannel = initiateConnection();
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(executeTask) connect ok, send id = [" + mClientId + "]");

			TaskRegister tr = new TaskRegister(mClientId, msChannel, mSelector, mContext);
			// Failures here arrive as TaskFailedException or ChannelClosedException and pass
			// through uncaught, which also skips the retry reset below.
			tr.executeTask();

			// set retry index equals to 0, because connection success
			PushRegistryManager.setPushRetryIndex(mContext, 0);

		} catch (IOException e) {
			ZLogger.e(LOG_TAG, "(executeTask) execute TaskConnection but get IOException: " + e.getMessage());
			ZLogger.e(LOG_TAG, e);
			throw new TaskFailedException("execute TaskConnection but get IOException", e);
		}
	}

	@Override
	public SocketChannel getSocketChannel() {
		return msChannel;
	}

	@Override
	public String getClientId() {
		return mClientId;
	}
}
