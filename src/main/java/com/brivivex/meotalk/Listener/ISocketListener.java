/*
 * Callbacks for a socket connection: open, close, incoming text, error.
 */
package com.brivivex.meotalk.Listener;

public interface ISocketListener {

	void onOpen();
    void onClose();
    void onMessage(String message);
    void onError();
}
