// A small stand-in for the com.open.net.client TCP library, written for this project.
package com.open.net.client.structures;

import com.open.net.client.structures.message.Message;

import java.util.LinkedList;

public abstract class BaseMessageProcessor {

    /**
     * Hands the bytes to the client's writer thread and returns at once.
     */
    public void send(BaseClient client, byte[] data) {
        if (client != null && data != null) {
            client.write(data);
        }
    }

    /**
     * Called on the client's reader thread with the chunks just read.
     */
    public abstract void onReceiveMessages(BaseClient client, LinkedList<Message> messages);
}
