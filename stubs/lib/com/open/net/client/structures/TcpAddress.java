// A small stand-in for the com.open.net.client TCP library, written for this project.
package com.open.net.client.structures;

public class TcpAddress {
    public final String ip;
    public final int port;

    public TcpAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
