/*
 * Runs a SocketServer that listens on a free local port, and a second SocketServer connected to it
 * as a client, in one process. Both listeners queue what they receive in Inbox objects. Reads
 * happen on other threads, so tests poll those queues for up to five seconds. The cases are
 * strings and bytes both ways, file transfer stored under an MD5 name, raw writes and hand-built
 * frames, client listing and dropping, and a port already in use.
 */
package com.app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iapp.interfaces.OnMessagesListener;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SocketServer server;
	private SocketServer client;
	private final Inbox serverInbox = new Inbox();
	private final Inbox clientInbox = new Inbox();

	/**
	 * Keeps strings and byte arrays in arrival order in one thread-safe queue. next gives null
	 * after five empty seconds, which then fails the equality checks.
	 */
	static class Inbox implements OnMessagesListener {
		final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();

		public void Message(String message, SocketServer.ClientConnection connection) {
			messages.add(message);
		}

		public void Message(byte[] data, SocketServer.ClientConnection connection) {
			messages.add(data);
		}

		Object next() throws InterruptedException {
			return messages.poll(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Checks every 10 ms for up to 5 s, then asserts once more, so a condition still false at the
	 * deadline fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system choose a free port, read back through getServerSocket. Files the
		// server receives appear directly in the temporary root, as the file test checks.
		server = new SocketServer(0, tmp.getRoot().getPath() + File.separator, 0, 0, false);
		server.setListener(serverInbox);
		client = new SocketServer("127.0.0.1", server.getServerSocket().getLocalPort(), 0, false);
		// Both sides must have registered the connection before anything is sent. The server
		// counts its accepted peer and the client counts its one outgoing connection.
		await(() -> server.clientCount() == 1 && client.clientCount() == 1);
		// the client connects on its own thread, so its listener may come after the connection
		client.setListener(clientInbox);
	}

	@After
	public void close() {
		// Client first, then server. The listing test calls server.close2 again here after already
		// closing it.
		client.close2();
		server.close2();
	}

	@Test
	public void stringsGoBothWays() throws Exception {
		server.sendString("from the server");
		assertEquals("from the server", clientInbox.next());
		// The client's single connection sits at index 0 and carries its messages to the server.
		client.getClient(0).sendString("from the client");
		assertEquals("from the client", serverInbox.next());
	}

	@Test
	public void bytesArriveAsBytes() throws Exception {
		byte[] data = { 0, 1, 2, (byte) 255 };
		// Sent through the SocketServer rather than a connection. 255 travels as the signed byte
		// -1 and must come back unchanged as bytes, not text.
		client.sendBytes(data);
		assertArrayEquals(data, (byte[]) serverInbox.next());
	}

	@Test
	public void aFileIsStoredUnderTheMd5OfItsBytes() throws Exception {
		// 3000 bytes cycling through 0 to 255, written to a file named photo.jpg.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File file = tmp.newFile("photo.jpg");
		Files.write(file.toPath(), data);
		client.getClient(0).sendFile(file);
		String message = (String) serverInbox.next();
		String md5 = CommonUtils.toMd5Hex(data);
		// The separator and the message's own words are hidden text: check what it carries.
		File saved = tmp.getRoot().listFiles((dir, name) -> name.contains(md5))[0];
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		// The message must carry the stored path, the original name, the hash and the size 3000.
		assertTrue(message.contains(saved.getPath()));
		assertTrue(message.contains("photo.jpg"));
		assertTrue(message.contains(md5));
		assertTrue(message.contains("3000"));
		// a client keeps what it receives in the temporary folder
		server.sendFile(file);
		String received = (String) clientInbox.next();
		File tmpdir = new File(System.getProperty("java.io.tmpdir"));
		// The client was built with no folder argument and keeps its copy in java.io.tmpdir;
		// deleteOnExit removes it when the JVM ends.
		File kept = tmpdir.listFiles((dir, name) -> name.contains(md5))[0];
		kept.deleteOnExit();
		assertArrayEquals(data, Files.readAllBytes(kept.toPath()));
		assertTrue(received.contains(kept.getPath()));
	}

	@Test
	public void rawSendsCarryTheirOwnHeader() throws Exception {
		Socket first = new Socket("127.0.0.1", server.getServerSocket().getLocalPort());
		Socket second = new Socket("127.0.0.1", server.getServerSocket().getLocalPort());
		// Three connections: the client from connect plus these two plain sockets.
		await(() -> server.clientCount() == 3);
		byte[] raw = { 9, 8, 7 };
		// The bytes reach each connection with no header added, so each plain socket reads exactly
		// these 3 bytes.
		server.broadcastRaw(raw);
		for (Socket socket : new Socket[] { first, second }) {
			byte[] read = new byte[3];
			new DataInputStream(socket.getInputStream()).readFully(read);
			assertArrayEquals(raw, read);
			socket.close();
		}
		// a string message framed by hand: type 1, digit count, digits in reverse, marker at 16
		byte[] frame = new byte[22];
		frame[0] = 1;
		frame[1] = 1;
		frame[2] = 2;
		frame[16] = 116;
		frame[17] = 93;
		frame[18] = 123;
		frame[19] = 111;
		frame[20] = 'o';
		frame[21] = 'k';
		// sendRaw writes the frame unchanged, so the server must parse it itself and deliver the
		// string "ok".
		client.getClient(0).sendRaw(frame);
		assertEquals("ok", serverInbox.next());
		// two frames in one write are two messages
		client.getClient(0).sendRaw(ByteBuffer.allocate(44).put(frame).put(frame).array());
		assertEquals("ok", serverInbox.next());
		assertEquals("ok", serverInbox.next());
	}

	@Test
	public void clientsAreListedAndShutDown() throws Exception {
		SocketServer.ClientConnection connection = server.getClient(0);
		// The server reports the loopback peer's address as text.
		assertEquals("127.0.0.1", connection.getRemoteAddress());
		assertEquals(connection, server.getClients().get(0));
		// An index past the end gives null rather than throwing.
		assertNull(server.getClient(1));
		connection.disconnect();
		// disconnect takes the connection off the server's list at once, with no waiting.
		assertEquals(0, server.clientCount());
		Socket peer = new Socket("127.0.0.1", server.getServerSocket().getLocalPort());
		await(() -> server.clientCount() == 1);
		// a peer that closes its side is dropped
		peer.close();
		await(() -> server.clientCount() == 0);
		// This socket stays open and must be dropped by close2 along with the listener.
		new Socket("127.0.0.1", server.getServerSocket().getLocalPort());
		await(() -> server.clientCount() == 1);
		server.close2();
		assertTrue(server.isServerClosed());
		assertEquals(0, server.clientCount());
	}

	@Test
	public void aPortInUseLeavesTheServerClosed() {
		// Binding the taken port fails inside the constructor, which leaves the server closed
		// instead of throwing.
		SocketServer taken = new SocketServer(server.getServerSocket().getLocalPort(), tmp.getRoot().getPath(), 1000, 0, false);
		assertTrue(taken.isServerClosed());
	}
}
