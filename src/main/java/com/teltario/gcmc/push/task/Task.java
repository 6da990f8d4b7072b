/*
 * Common contract for socket work: each task is bound to a channel and a client id and runs its
 * step in executeTask.
 */
package com.teltario.gcmc.push.task;

import com.teltario.gcmc.exception.ChannelClosedException;
import com.teltario.gcmc.exception.TaskFailedException;

import java.nio.channels.SocketChannel;

public interface Task
{
	public SocketChannel getSocketChannel();

	public String getClientId();

	public void executeTask() throws TaskFailedException, ChannelClosedException;
}
