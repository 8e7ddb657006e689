// A small stand-in for the com.open.net.client TCP library, written for this project.
package com.open.net.client.structures;

/**
 * A connection that BaseMessageProcessor.send writes through.
 */
public abstract class BaseClient {

    /**
     * Queues the bytes for sending without blocking; drops them when not connected.
     */
    protected abstract void write(byte[] data);
}
