/*
 * Serves a 40000-byte body from a local HttpServer and drives FileCache downloads against it under
 * Robolectric. Paths containing slow, cut or nolength change the response after its first 1000
 * bytes, or its length. Tests wait on a task's status and on its manager's activeCount. The tests
 * expect status 2 after success, 3 after a stop and -1 after a failure. They then check the stored
 * file and how many requests the server saw.
 */
package com.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.iapp.qwertyuiopasdfghjklz.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Range and other request headers and the notification service name are hidden text, so
 * these run with one chunk (chunkCount 1) and notifications off (notifyEnabled false).
 */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	// hidden text: the task field keys of status and small icon
	private static final String STATUS = "A4F49A9C9BB8B2E6";
	private static final String SMALL_ICON = "F4BB8A90D7DF0C44";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled with i*31 cut to a byte, so any misplaced range shows up when the arrays are
	 * compared.
	 */
	private final byte[] body = new byte[40000];
	/**
	 * Counts requests across all paths in a test, starting from 1; the handler reads it to find
	 * the second request.
	 */
	private final AtomicInteger gets = new AtomicInteger();
	/**
	 * Holds slow responses after their first 1000 bytes until a test or stop counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	private File store;
	private FileCache cache;

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// the second request, the first chunk's, of nolength.bin has no length
			boolean noLength = gets.incrementAndGet() == 2 && path.contains("nolength");
			// A length of 0 makes HttpServer send a chunked response with no Content-Length.
			exchange.sendResponseHeaders(200, noLength ? 0 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, 1000);
			out.flush();
			// cut: the client gets 1000 of the announced 40000 bytes, then the connection closes.
			if (path.contains("cut")) {
				exchange.close();
				return;
			}
			if (path.contains("slow")) {
				try {
					// Waits at most 10 s, so a test that never releases still ends.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(body, 1000, body.length - 1000);
			out.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		store = tmp.newFolder("store");
		cache = new FileCache(RuntimeEnvironment.getApplication(), tmp.newFolder("cache").getPath(), store.getPath(), 3, 1, 3, 5000, false);
	}

	@After
	public void stop() {
		// Counting down first frees any handler still held, so stop(0) leaves no thread blocked.
		release.countDown();
		server.stop(0);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void aDownloadLandsInTheStorageFolder() throws Exception {
		DownloadTask task = cache.addTask("file.bin", url + "file.bin", null);
		// activeCount 0 as well, so the worker has finished and not only set the status.
		await(() -> task.status == 2 && task.manager.activeCount == 0);
		assertEquals(2, cache.getTaskField(task, STATUS));
		assertArrayEquals(body, Files.readAllBytes(new File(store, "file.bin").toPath()));
		// Two requests for one chunk: one before the chunk's own request.
		assertEquals(2, gets.get());
	}

	@Test
	public void tasksPastMaxThreadsStartOnceASlotFrees() throws Exception {
		// Third argument 1 here, where the other caches use 3; all three tasks added at once must
		// still finish.
		FileCache single = new FileCache(RuntimeEnvironment.getApplication(), tmp.newFolder("one").getPath(), store.getPath(), 1, 1, 3, 5000, false);
		DownloadTask[] tasks = new DownloadTask[3];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = single.addTask("q" + i + ".bin", url + "q" + i + ".bin", null);
		}
		await(() -> tasks[0].status == 2 && tasks[1].status == 2 && tasks[2].status == 2);
		for (int i = 0; i < tasks.length; i++) {
			assertArrayEquals(body, Files.readAllBytes(new File(store, "q" + i + ".bin").toPath()));
		}
	}

	@Test
	public void aCompleteFileIsNotFetchedAgain() throws Exception {
		// The store already holds the full body under this name, so only one request is made and
		// the task completes.
		Files.write(new File(store, "done.bin").toPath(), body);
		DownloadTask task = cache.addTask("done.bin", url + "done.bin", null);
		await(() -> task.status == 2 && task.manager.activeCount == 0);
		assertEquals(1, gets.get());
	}

	@Test
	public void aStoppedTaskEndsStoppedAndResetRunsItAgain() throws Exception {
		DownloadTask task = cache.addTask("slow.bin", url + "slow.bin", null);
		// Waits for bytes to arrive, so the stop lands while the handler is held on release.
		await(() -> task.downloaded > 0);
		// Setting status 3 through the field key stops the task. Releasing afterwards lets the
		// held response finish.
		cache.setTaskField(task, STATUS, 3);
		release.countDown();
		await(() -> task.manager.activeCount == 0);
		assertEquals(3, task.status);
		// A stopped task leaves no file in the store.
		assertFalse(new File(store, "slow.bin").exists());
		// Back to status 0, then startWorkers picks the task up again. release is already counted
		// down, so this run completes.
		task.setStatus(0);
		cache.startWorkers();
		await(() -> task.status == 2);
	}

	@Test
	public void theIconIsChosenByTheUrlsSuffix() {
		// hidden text: the suffix that picks img_list_mp3
		DownloadTask listed = cache.addTaskWithIcon("a", url + "a58194AA0E8EA9C70", "A", null);
		// An unrecognised suffix must fall back to img_list_object, while the first URL's suffix
		// maps to img_list_mp3.
		DownloadTask unknown = cache.addTaskWithIcon("b", url + "b.unknown", "B", null);
		assertEquals(R.mipmap.img_list_mp3, cache.getTaskField(listed, SMALL_ICON));
		assertEquals(R.mipmap.img_list_object, cache.getTaskField(unknown, SMALL_ICON));
		// Also checks that the img_iapp resource decodes to a bitmap.
		assertNotNull(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.mipmap.img_iapp));
	}

	@Test
	public void updateConfigMovesLaterDownloads() throws Exception {
		File other = new File(tmp.getRoot(), "other/store");
		// The new storage folder doesn't exist beforehand; updateConfig must create it, and later
		// tasks save there.
		cache.updateConfig(new File(tmp.getRoot(), "other/cache").getPath(), other.getPath(), 3, 1, 3, 5000, false);
		assertTrue(other.isDirectory());
		DownloadTask task = cache.addTask("moved.bin", url + "moved.bin", null);
		await(() -> task.status == 2);
		assertArrayEquals(body, Files.readAllBytes(new File(other, "moved.bin").toPath()));
	}

	@Test
	public void aFailedChunkFailsTheTaskAndARetryCompletesIt() throws Exception {
		DownloadTask task = cache.addTask("nolength.bin", url + "nolength.bin", null);
		// The first chunk's response has no length, so the task fails. After a reset to 0 and
		// startWorkers, gets is past 2, the server sends a length, and the retry completes.
		await(() -> task.status == -1 && task.manager.activeCount == 0);
		task.setStatus(0);
		cache.startWorkers();
		await(() -> task.status == 2);
		assertArrayEquals(body, Files.readAllBytes(new File(store, "nolength.bin").toPath()));
		// a body cut short fails too, and no file is stored
		DownloadTask cut = cache.addTask("cut.bin", url + "cut.bin", null);
		await(() -> cut.status == -1 && cut.manager.activeCount == 0);
		// A cut body also fails the task, and nothing is stored.
		assertFalse(new File(store, "cut.bin").exists());
	}
}
