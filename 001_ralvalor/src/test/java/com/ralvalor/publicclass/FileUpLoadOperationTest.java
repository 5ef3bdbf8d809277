/*
 * Tests FileUpLoadOperation against a local FileServer that stores each upload in a temporary
 * folder under the id it hands out. Each test uploads, idles the main looper until a report other
 * than 666 arrives, then compares the message ids: one 666 per chunk before the last, and 999
 * ending a success.
 */
package com.ralvalor.publicclass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FileServer;

@RunWith(RobolectricTestRunner.class)
public class FileUpLoadOperationTest {
	/** The device's storage where the operation keeps the ids of unfinished uploads. */
	private static final File INFO_FOLDER = new File("/mnt/sdcard/fileinfo");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File store;
	private FileServer server;
	private final List<FileInfoBean> messages = new ArrayList<FileInfoBean>();

	@Before
	public void startServer() throws IOException {
		INFO_FOLDER.mkdirs();
		// Failed uploads leave their ids here, which would make a later run resume them.
		for (File info : INFO_FOLDER.listFiles()) {
			info.delete();
		}
		store = temp.newFolder("store");
		server = new FileServer(0, store);
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/** Replaces the server with one that answers every frame with an error. */
	private void refuseAll() throws IOException {
		// The old server is closed first; the replacement binds a new free port, which upload
		// reads from the field.
		server.close();
		server = new FileServer(0, store) {
			@Override
			protected void handle(Socket socket) throws IOException {
				readFrame(socket.getInputStream());
				writeFrame(socket.getOutputStream(), "-1 拒绝".getBytes("UTF-8"));
			}
		};
		server.start();
	}

	/** Uploads on the main thread's looper until a message other than 666 comes. */
	private void upload(File file) throws InterruptedException {
		// The callback runs on the thread that made the operation, here the main one, so reports
		// come only while the loop below idles its looper.
		new FileUpLoadOperation(file.getPath(), "file_upload", "127.0.0.1", server.getPort(), messages::add).startUpLoad();
		// The thirty-second deadline keeps a stalled upload from hanging the test; the assertions
		// then show what did arrive.
		long deadline = System.currentTimeMillis() + 30000;
		while ((messages.isEmpty() || messages.get(messages.size() - 1).getMessageid() == 666)
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private File randomFile(String name, int length) throws IOException {
		byte[] data = new byte[length];
		// Seeding with the length gives each file the same bytes on every run.
		new Random(length).nextBytes(data);
		File file = new File(temp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static int[] ids(List<FileInfoBean> messages) {
		return messages.stream().mapToInt(FileInfoBean::getMessageid).toArray();
	}

	@Test
	public void uploadsAFileInChunks() throws Exception {
		// 61540 bytes make three full 20480-byte chunks and a 100-byte rest; the first and last
		// reports must carry the same server-given id.
		File file = randomFile("report.bin", 3 * 20480 + 100);
		upload(file);
		assertArrayEquals(new int[] { 666, 666, 666, 999 }, ids(messages));
		String id = messages.get(0).getFileid();
		assertEquals(id, messages.get(3).getFileid());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(store, id).toPath()));
	}

	@Test
	public void aMissingFileGivesOneMessage() throws Exception {
		upload(new File(temp.getRoot(), "missing.bin"));
		assertArrayEquals(new int[] { 0 }, ids(messages));
	}

	@Test
	public void resumesAfterTheChunkTheServerHolds() throws Exception {
		File file = randomFile("resume.bin", 2 * 20480 + 7);
		byte[] data = Files.readAllBytes(file.toPath());
		// The store already holds the first 20480 bytes under id held and resume.txt names that
		// id, so only the other 20487 bytes should go, in two chunks: 666, then 999.
		Files.write(new File(store, "held").toPath(), Arrays.copyOf(data, 20480));
		Files.write(new File(INFO_FOLDER, "resume.txt").toPath(), "held".getBytes("UTF-8"));
		upload(file);
		assertArrayEquals(new int[] { 666, 999 }, ids(messages));
		assertArrayEquals(data, Files.readAllBytes(new File(store, "held").toPath()));
	}

	@Test
	public void aFileWithNoExtensionUploads() throws Exception {
		upload(randomFile("notes", 20480 + 1));
		// A name with no dot; 20481 bytes make two chunks.
		assertArrayEquals(new int[] { 666, 999 }, ids(messages));
	}

	@Test
	public void aRequestLongerThanItsSlotIsNotSent() throws Exception {
		// With the id, the second chunk's request passes 512 bytes; the first one's fits.
		upload(randomFile(String.join("", Collections.nCopies(83, "文")) + ".bin", 2 * 20480));
		// The name is 83 three-byte UTF-8 characters plus .bin, 253 bytes; 121 is the id expected
		// for the request that does not fit.
		assertArrayEquals(new int[] { 666, 121 }, ids(messages));
	}

	@Test
	public void anErrorReplyIsAFailureAndNoId() throws Exception {
		refuseAll();
		upload(randomFile("refused.bin", 100));
		// The error reply is expected to end the upload at once with id -110 and an empty file id,
		// no id having been given.
		assertArrayEquals(new int[] { -110 }, ids(messages));
		assertEquals("", messages.get(0).getFileid());
		// A saved id makes the upload query first, and the short error reply ends it the same way.
		Files.write(new File(INFO_FOLDER, "held.txt").toPath(), "held".getBytes("UTF-8"));
		messages.clear();
		upload(randomFile("held.bin", 100));
		assertArrayEquals(new int[] { -110 }, ids(messages));
		// This time the saved id is reported with the failure.
		assertEquals("held", messages.get(0).getFileid());
	}
}
