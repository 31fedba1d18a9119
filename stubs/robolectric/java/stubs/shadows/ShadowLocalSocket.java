/*
 * Robolectric shadow standing in for Android's LocalSocket, which has no working socket under
 * Robolectric ("socket not created"): a client socket in the FILESYSTEM namespace over Java's
 * unix-domain SocketChannel. Descriptors set with setFileDescriptorsForSend go along with each
 * write as SCM_RIGHTS, through the native helper ShadowLocalSocket.c (library
 * "shadowlocalsocket", built by build-native.sh). Received descriptors are not read: reads go
 * through the channel, which drops them.
 */
package stubs.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Connects one unix-domain SocketChannel and serves Android's stream calls over it; the streams
 * need connect first, and each write passes any descriptors last given to
 * setFileDescriptorsForSend with its first bytes through the native helper, loaded once under the
 * class lock.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static boolean loaded;

    private volatile SocketChannel channel;
    private volatile FileDescriptor[] fdsToSend;

    /** Sends data[off, off + len) with fds attached; returns the bytes sent. */
    private static native int sendWithFds(SocketChannel channel, byte[] data, int off, int len, FileDescriptor[] fds)
            throws IOException;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        // Android also connects ABSTRACT and RESERVED names; this stub refuses them with
        // IOException.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM sockets are supported here");
        }
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(endpoint.getName()));
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        channel = ch;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel ch = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel ch = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                FileDescriptor[] fds = fdsToSend;
                if (fds != null && len > 0) {
                    int sent = send(ch, b, off, len, fds);
                    off += sent;
                    len -= sent;
                }
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) {
                    ch.write(buf);
                }
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        fdsToSend = fds;
    }

    /**
     * Always null here, unlike Android's LocalSocket, which returns descriptors received by the
     * last read.
     */
    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        SocketChannel ch = channel;
        if (ch != null) {
            ch.close();
        }
    }

    private SocketChannel connected() throws IOException {
        SocketChannel ch = channel;
        if (ch == null) {
            throw new IOException("not connected");
        }
        return ch;
    }

    private static synchronized int send(SocketChannel ch, byte[] b, int off, int len, FileDescriptor[] fds)
            throws IOException {
        if (!loaded) {
            System.loadLibrary("shadowlocalsocket");
            loaded = true;
        }
        return sendWithFds(ch, b, off, len, fds);
    }
}
