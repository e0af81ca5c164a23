/*
 * Wraps the platform's default SSL socket factory and runs every socket it creates through one
 * step that turns on TLSv1.2 and TLSv1.3 where the socket supports them. The cipher suite queries
 * and all five createSocket variants pass straight to the delegate. Only the enabled protocol list
 * of each new socket is changed; the delegate and its settings are left as they are.
 */
package com.soltebex.sdk.perf.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default socket factory, with TLSv1.2 and TLSv1.3 enabled on every socket it
 * creates when the platform supports them.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String[] PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    /**
     * Taken from SSLSocketFactory.getDefault() once, in the constructor, and used for every socket
     * this factory makes.
     */
    private final SSLSocketFactory mDelegate;

    public TLSSocketFactory() {
        mDelegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds the supported ones of TLSv1.2/TLSv1.3 to the protocols already enabled.
     */
    private Socket enableTLS(Socket socket) {
        // Any socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size, so
            // the add below would throw UnsupportedOperationException.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : PROTOCOLS) {
                // Only supported protocols are added, because setEnabledProtocols throws
                // IllegalArgumentException for an unsupported name. Protocols that are already
                // enabled are skipped, so none is listed twice. For example, enabled [TLSv1,
                // TLSv1.1] with only TLSv1.2 supported becomes [TLSv1, TLSv1.1, TLSv1.2].
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
