// A small stand-in for the com.open.net.client TCP library, written for this project.
package com.open.net.client.structures;

/**
 * Told when a connection is made, when no address could be reached, or when the peer closed it.
 * Both are called on the client's own threads.
 */
public interface IConnectListener {

    void onConnectionSuccess();

    void onConnectionFailed();
}
