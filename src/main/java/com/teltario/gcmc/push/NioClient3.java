/*
 * Runs one non-blocking socket client on its own thread: run resolves the host, connects through
 * TaskConnection on a shared selector, then loops on select, running the TaskRead attached to any
 * readable key and sending an empty TaskWrite whenever select returns no keys. stop_client sets
 * the stop flag and wakes the selector from another thread; when the loop ends for any reason, the
 * channel and selector are closed and the push service is asked to stop.
 */
package com.teltario.gcmc.push;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.gcmc.exception.ChannelClosedException;
import com.teltario.gcmc.exception.TaskFailedException;
import com.teltario.gcmc.push.task.Task;
import com.teltario.gcmc.push.task.TaskConnection;
import com.teltario.gcmc.push.task.TaskRead;
import com.teltario.gcmc.push.task.TaskWrite;
import com.teltario.gcmc.util.PushUtil;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;

public class NioClient3 extends Thread {
    private final static String LOG_TAG = "LiveDemoSrv3:CMC:NioClient3";
    private InetAddress mRemoteAddress;
    private Selector mSelector;
    private String mId;
    private String mReomteHost;
    private int mReomtePort;
    private SocketChannel mSocketChannel;
    private boolean mStopThread = false;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so an idle connection gets a keep-alive at most every thirty
     * minutes.
     */
    private static int READ_TIMEOUT = 30 * 60 * 1000;
    private Context mContext;

    /**
     * Rejects an empty host or a port outside 1..65535 with IllegalArgumentException before
     * opening the selector; a failure to open it surfaces as IOException to the caller.
     */
    public NioClient3(Context context, String id, String host, int port) throws IOException {
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(NioClient3) id = [" + id + "], host = [" + host + "], port = [" + port + "]");

        if (TextUtils.isEmpty(host))
            throw new IllegalArgumentException("host is null");
        if (port < 1 || port > 65535) // not legal port
            throw new IllegalArgumentException("port out of range");
        mSelector = this.initSelector();
        mReomteHost = host;
        mReomtePort = port;
        mId = id;
        mContext = context;
    }

    @Override
    public void run() {
        try {
            // Name lookup happens here on the client thread rather than in the constructor, so it
            // never blocks the caller of start_client.
            mRemoteAddress = InetAddress.getByName(mReomteHost);
            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG,
                        "(run) mRemoteAddress = [" + ((mRemoteAddress == null) ? "NULL" : "NOT NULL") + "]");

            // Any failure while connecting propagates to the catch below, ending the thread before
            // the loop starts.
            addClient(mId, mRemoteAddress, mReomtePort);

            while (!mStopThread) {
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run) before select:");
                // A zero count comes from either the timeout or a wakeup by stop_client; in both
                // cases a keep-alive is written before the loop rechecks the stop flag.
                int readyKeys = mSelector.select(READ_TIMEOUT);
                if (readyKeys <= 0) {
                    if (ZLogger.isDebug)
                        ZLogger.d(LOG_TAG, "(run) select timeout");
                    // Send an empty keep-alive message on select timeout
                    new TaskWrite(mId, "", mSocketChannel, mSelector, mContext).executeTask();
                    continue;
                }
                Iterator<SelectionKey> selectedKeys = this.mSelector.selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                    SelectionKey key = selectedKeys.next();
                    // The selector never clears its selected set itself, so without this removal
                    // the same key would be handled again after the next select.
                    selectedKeys.remove();
                    // A cancelled key would throw on the readiness checks below, so it is skipped.
                    if (!key.isValid()) {
                        if (ZLogger.isDebug)
                            ZLogger.d(LOG_TAG, "(run) !key.isValid()");

                        continue;
                    }

                    if (key.isConnectable()) {
                        if (ZLogger.isDebug)
                            ZLogger.d(LOG_TAG, "(run) key.isConnectable()");
                    }

                    if (key.isReadable()) {
                        if (ZLogger.isDebug)
                            ZLogger.d(LOG_TAG, "(run) key.isReadable()");
                        Object o = key.attachment();
                        // Only a TaskRead attachment is run; any other attachment on a readable
                        // key is ignored.
                        if (o instanceof TaskRead) {
                            Task t = (Task) o;
                            t.executeTask();
                        }
                    }

                    if (key.isWritable()) {
                        if (ZLogger.isDebug)
                            ZLogger.d(LOG_TAG, "(run) key.isWritable()");
                    }
                }
            }
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, "(run) NioClient thread get exception");
            ZLogger.e(LOG_TAG, e);
        } finally {
            // Runs after normal stop and after any exception, so the channel and selector are
            // released on both paths before the service is told to stop.
            if (mSocketChannel != null) {
                try {
                    mSocketChannel.close();
                } catch (IOException e) {
                    ZLogger.e(LOG_TAG, "(run) close socketchannel get exception");
                    ZLogger.e(LOG_TAG, e);
                }
            }
            if (mSelector != null) {
                try {
                    mSelector.close();
                } catch (IOException e) {
                    ZLogger.e(LOG_TAG, "(run) close selector get exception");
                    ZLogger.e(LOG_TAG, e);
                }
            }
        }
        // Stop PushService
        PushUtil.stopPushService(mContext);
    }

    private Selector initSelector() throws IOException {
        return SelectorProvider.provider().openSelector();
    }

    private void addClient(String id, InetAddress hostAddress, int port) throws ChannelClosedException,
            TaskFailedException {
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(addClient) id = [" + id + "], "
                    + "hostAddress = [" + hostAddress.getHostAddress() + "], port = [" + port + "]");

        TaskConnection tc = new TaskConnection(id, hostAddress, port, mSelector, mContext);
        if (tc != null) {
            tc.executeTask();
            mSocketChannel = tc.getSocketChannel();
        }
    }

    /**
     * Thread.start may be called only once, so a stopped client cannot be restarted with this
     * method; a new instance is needed.
     */
    public boolean start_client() {
        start();
        return true;
    }

    /**
     * The wakeup makes a select blocked for up to thirty minutes return at once so the loop sees
     * the flag.
     */
    public void stop_client() {
        this.mStopThread = true;
        try {
            if (this.mSelector != null)
                this.mSelector.wakeup();
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, "(stop_client) gets exp: " + e.getMessage());
            ZLogger.e(LOG_TAG, e);
        }
    }
}
