// A small stand-in for the com.open.net.client TCP library, written for this project.
package com.open.net.client.structures.message;

/**
 * One chunk of bytes read from the connection: data[offset .. offset + length).
 */
public class Message {
    public byte[] data;
    public int offset;
    public int length;
}
