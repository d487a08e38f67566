package com.iapp.interfaces;

import com.app.bridge.SocketServer;

/**
 * Receives what a SocketServer connection reads: a string or file message, or raw bytes.
 */
public interface OnMessagesListener {
	void Message(String message, SocketServer.ClientConnection connection);

	void Message(byte[] data, SocketServer.ClientConnection connection);
}
