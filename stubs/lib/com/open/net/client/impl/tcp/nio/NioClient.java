// A small stand-in for the com.open.net.client TCP library, written for this project.
package com.open.net.client.impl.tcp.nio;

import com.open.net.client.structures.BaseClient;
import com.open.net.client.structures.BaseMessageProcessor;
import com.open.net.client.structures.IConnectListener;
import com.open.net.client.structures.TcpAddress;
import com.open.net.client.structures.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A TCP client on java.net sockets. connect() tries the addresses in turn on its own thread; a
 * reader thread hands each chunk it reads to the processor, and one writer thread sends the queued
 * data in order. The listener hears of success, of failure to connect, and of the peer closing the
 * connection; disconnect() closes quietly.
 */
public class NioClient extends BaseClient {

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final BaseMessageProcessor mProcessor;
    private final IConnectListener mListener;
    private TcpAddress[] mAddresses = new TcpAddress[0];

    // Guarded by this. mGeneration changes on each connect() and disconnect(), so a connect
    // attempt that was overtaken by disconnect() drops its socket.
    private Connection mConnection;
    private boolean mConnecting;
    private int mGeneration;

    public NioClient(BaseMessageProcessor processor, IConnectListener listener) {
        mProcessor = processor;
        mListener = listener;
    }

    public synchronized void setConnectAddress(TcpAddress[] addresses) {
        mAddresses = addresses == null ? new TcpAddress[0] : addresses.clone();
    }

    public synchronized void connect() {
        if (mConnection != null || mConnecting) {
            return;
        }
        mConnecting = true;
        final int generation = ++mGeneration;
        final TcpAddress[] addresses = mAddresses;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                tryConnect(addresses, generation);
            }
        }, "NioClient-connect");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void disconnect() {
        mGeneration++;
        mConnecting = false;
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public synchronized boolean isConnected() {
        return mConnection != null;
    }

    @Override
    protected void write(byte[] data) {
        Connection c;
        synchronized (this) {
            c = mConnection;
        }
        if (c != null) {
            c.queue.add(data.clone());
        }
    }

    private void tryConnect(TcpAddress[] addresses, int generation) {
        for (TcpAddress address : addresses) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address.ip, address.port), CONNECT_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
            } catch (IOException | IllegalArgumentException e) {
                closeQuietly(socket);
                continue;
            }
            Connection c;
            synchronized (this) {
                if (generation != mGeneration) {
                    closeQuietly(socket);
                    return;
                }
                mConnecting = false;
                c = new Connection(socket);
                mConnection = c;
            }
            c.writer.start();
            mListener.onConnectionSuccess();
            c.reader.start();
            return;
        }
        synchronized (this) {
            if (generation != mGeneration) {
                return;
            }
            mConnecting = false;
        }
        mListener.onConnectionFailed();
    }

    /**
     * Reached when the reader ends. Unless disconnect() closed the connection, the peer did.
     */
    private void onLost(Connection c) {
        synchronized (this) {
            if (c.closed) {
                return;
            }
            c.close();
            if (mConnection == c) {
                mConnection = null;
            }
        }
        mListener.onConnectionFailed();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private final class Connection {
        final Socket socket;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        volatile boolean closed;

        final Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = socket.getOutputStream();
                    while (!closed) {
                        out.write(queue.take());
                        out.flush();
                    }
                } catch (IOException e) {
                    // The reader then fails too and reports the lost connection.
                    closeQuietly(socket);
                } catch (InterruptedException ignored) {
                    // close() stops the writer.
                }
            }
        }, "NioClient-writer");

        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        Message message = new Message();
                        message.data = Arrays.copyOf(buffer, n);
                        message.offset = 0;
                        message.length = n;
                        LinkedList<Message> messages = new LinkedList<>();
                        messages.add(message);
                        mProcessor.onReceiveMessages(NioClient.this, messages);
                    }
                } catch (IOException ignored) {
                    // Closed by either side.
                } finally {
                    onLost(Connection.this);
                }
            }
        }, "NioClient-reader");

        Connection(Socket socket) {
            this.socket = socket;
            writer.setDaemon(true);
            reader.setDaemon(true);
        }

        void close() {
            closed = true;
            closeQuietly(socket);
            writer.interrupt();
        }
    }
}
