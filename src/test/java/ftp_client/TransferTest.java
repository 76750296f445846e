/*
 * Exercises the FTP connection, the download and upload tasks and the Scheduler directly against a
 * local FTPServer, with no window. One logged-in FTP and one auto-starting Scheduler are shared by
 * the tests, so each test uses its own file names in the served and local temporary folders. Tasks
 * run on the scheduler's threads, so results are awaited with until, which polls a condition and
 * then asserts it. connections counts open sockets to the server from the kernel's TCP tables, to
 * check that failed tasks release theirs.
 */
package ftp_client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ftp_server.FTPServer;

class TransferTest {

	static File served, local;
	static FTPServer server;
	static FTP ftp;
	static Scheduler sch;

	@BeforeAll
	static void start() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		local = Files.createTempDirectory("local").toFile();
		server = new FTPServer(0, "user", "secret", served);
		server.start();
		ftp = new FTP();
		ftp.connect("127.0.0.1", server.getPort(), "user", "secret");
		sch = new Scheduler();
		// With autoStart set, a task whose auto flag is turned on is started by the scheduler
		// without a call to startTask.
		sch.autoStart = true;
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeded with the length, so each size always gives the same bytes.
		new Random(n).nextBytes(b);
		return b;
	}

	static void until(BooleanSupplier c) throws InterruptedException {
		// Polls up to 300 times every 50 ms, about fifteen seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(c.getAsBoolean());
	}

	static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/** control connections this process holds open to the server */
	static long connections() throws Exception {
		// /proc/net/tcp lists ports as four uppercase hex digits, so port 2121 is matched as
		// ":0849".
		String port = String.format(":%04X", server.getPort());
		ArrayList<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("/proc/net/tcp")));
		lines.addAll(Files.readAllLines(Paths.get("/proc/net/tcp6")));
		// After splitting, field 2 is the remote address and field 3 the state, where "01" means
		// established, so only live connections to this server are counted; the header line never
		// matches.
		return lines.stream().map(l -> l.trim().split("\\s+"))
				.filter(f -> f[2].endsWith(port) && f[3].equals("01")).count();
	}

	@Test
	void ftpErrorPaths() throws Exception {
		assertThrows(Exception.class, () -> new FTP().connect("127.0.0.1", server.getPort(), "user", "wrong"));
		assertEquals(-1, ftp.fileSize("/missing.txt"));
		// A failed CWD leaves the current path where it was.
		assertFalse(ftp.cwd("/missing"));
		assertEquals("/", ftp.currentPath);
		assertThrows(Exception.class, () -> ftp.getFiles("/missing"));
		// a server that refuses passive mode
		FTP f = new FTP();
		f.connect("127.0.0.1", server.getPort(), "user", "secret");
		// A new USER on a logged-in connection leaves the session unauthenticated, so the server
		// refuses PASV.
		f.command("USER other");
		// The timeout makes a PASV that waits forever fail the test instead of blocking it.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(Exception.class, f::PASV));
	}

	@Test
	void downloadResumesWithRestFromTheLocalLength() throws Exception {
		byte[] data = bytes(100000);
		Files.write(new File(served, "r.bin").toPath(), data);
		File dst = new File(local, "r.bin");
		Files.write(dst.toPath(), Arrays.copyOf(data, 40000));
		// The last argument, 40000, is where the transfer resumes, matching the 40000 bytes
		// already on disk, so only the remaining 60000 are fetched.
		Task t = new DownloadTask(sch, ftp, "r.bin", dst.getPath(), "/", 40000);
		t.setAuto(true);
		until(t::isFinished);
		assertArrayEquals(data, read(dst));
	}

	@Test
	void downloadOfAFileOverTwoGigabytesReadsItsSize() throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(new File(served, "huge.bin"), "rw")) {
			// 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE, so the size must be read
			// as a long; setLength makes the file without writing the bytes.
			f.setLength(3L << 30);
		}
		Task t = new DownloadTask(sch, ftp, "huge.bin", new File(local, "huge.bin").getPath(), "/", 0);
		t.setAuto(true);
		until(() -> t.getFileSize() == 3L << 30);
		// Stopped once the size is known; the test only checks the size, not the 3 GiB transfer.
		Scheduler.stopTask(t);
		until(() -> !t.isWorking());
		new File(served, "huge.bin").delete();
		new File(local, "huge.bin").delete();
	}

	@Test
	void spareConnectionsServeOnlyTheirOwnServer() throws Exception {
		File served2 = Files.createTempDirectory("served2").toFile();
		FTPServer server2 = new FTPServer(0, "user", "secret", served2);
		server2.start();
		FTP ftp2 = new FTP();
		ftp2.connect("127.0.0.1", server2.getPort(), "user", "secret");
		Files.write(new File(served, "same.txt").toPath(), "one".getBytes());
		Files.write(new File(served2, "same.txt").toPath(), "two".getBytes());
		File dst = new File(local, "same.txt");
		// The same destination file is downloaded and then uploaded once per connection; the
		// second round must reach server2, so its content "two" ends up both locally and in
		// server2's up.txt.
		for (FTP f : new FTP[] { ftp, ftp2 }) {
			Task down = new DownloadTask(sch, f, "same.txt", dst.getPath(), "/", 0);
			Task up = new UploadTask(sch, f, dst.getPath(), "up.txt", "/", 0);
			down.setAuto(true);
			until(down::isFinished);
			up.setAuto(true);
			until(up::isFinished);
		}
		assertEquals("two", new String(read(dst)));
		assertEquals("two", new String(read(new File(served2, "up.txt"))));
		server2.close();
	}

	@Test
	void uploadResumesWithAppeFromTheRemoteLength() throws Exception {
		byte[] data = bytes(100000);
		File src = new File(local, "a.bin");
		Files.write(src.toPath(), data);
		// The server already holds the first 40000 bytes, so the upload resumes from there and
		// appends the rest.
		Files.write(new File(served, "a.bin").toPath(), Arrays.copyOf(data, 40000));
		Task t = new UploadTask(sch, ftp, src.getPath(), "a.bin", "/", 40000);
		t.setAuto(true);
		until(t::isFinished);
		assertArrayEquals(data, read(new File(served, "a.bin")));
	}

	@Test
	void pausedUploadResumesToTheWholeFile() throws Exception {
		byte[] data = bytes(64 << 20);
		File src = new File(local, "up.bin");
		Files.write(src.toPath(), data);
		Task t = new UploadTask(sch, ftp, src.getPath(), "up.bin", "/", 0);
		t.setAuto(true);
		// paused as soon as the first bytes are sent, before the whole file is
		assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
			while (t.getTotalBytesSent() == 0) Thread.onSpinWait();
			Scheduler.stopTask(t);
		});
		until(() -> t.hasStopped() && !t.isWorking());
		assertTrue(t.getTotalBytesSent() < data.length);
		// Started by hand after the stop, the task has to carry on to the whole file.
		sch.startTask(t);
		until(t::isFinished);
		assertArrayEquals(data, read(new File(served, "up.bin")));
	}

	@Test
	void taskFailingThreeTimesIsAbortedThenRunsAgainWhenUnaborted() throws Exception {
		File dst = new File(local, "late.bin");
		// Counted before the task so the check afterwards compares against connections already
		// open, such as the shared one.
		long open = connections();
		Task t = new DownloadTask(sch, ftp, "late.bin", dst.getPath(), "/", 0);
		t.setAuto(true);
		// late.bin does not exist yet, so every try fails until the task is aborted.
		until(t::isAborted);
		// Time for any further try to begin; the task must stay idle once aborted.
		Thread.sleep(500);
		assertFalse(t.isWorking());
		// each failed try closed its connection
		assertTrue(connections() <= open);
		byte[] data = bytes(1000);
		Files.write(new File(served, "late.bin").toPath(), data);
		// Once the file exists, unAbort lets the task run again and this time succeed.
		t.unAbort();
		until(t::isFinished);
		assertArrayEquals(data, read(dst));
	}

	@Test
	void schedulerRunsAtMostTwoTasksAndThenTheNext() throws Exception {
		Scheduler s = new Scheduler();
		s.autoStart = true;
		final Semaphore go = new Semaphore(0);
		final AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		ArrayList<Task> tasks = new ArrayList<Task>();
		for (int i = 0; i < 3; i++)
			tasks.add(new Task(s) {
				protected void doWork() {
					// most keeps the highest number of doWork calls ever running at once.
					most.accumulateAndGet(running.incrementAndGet(), Math::max);
					// Each task blocks here until the test releases a permit, so the test controls
					// when slots free up.
					go.acquireUninterruptibly();
					running.decrementAndGet();
				}
			});
		// a task started by hand counts too, while it runs
		Task forced = new Task(s) {
			protected void doWork() { }
		};
		s.startTask(forced);
		until(forced::isFinished);
		for (Task t : tasks) t.setAuto(true);
		until(() -> running.get() == 2);
		Thread.sleep(300);
		// With two tasks blocked, the third must not have been started.
		assertFalse(tasks.get(2).isWorking());
		// Freeing one slot must let the scheduler start the third task.
		go.release();
		until(() -> tasks.get(2).isWorking() || tasks.get(2).isFinished());
		go.release(2);
		until(() -> tasks.stream().allMatch(Task::isFinished));
		// At most two tasks ever ran at the same time.
		assertEquals(2, most.get());
		// removing all (on disconnection) stops and disposes every task
		tasks.clear();
		for (int i = 0; i < 2; i++)
			tasks.add(new Task(s) {
				protected void doWork() { }
			});
		// The two new tasks were never started, and removeAll must still dispose them.
		s.removeAll();
		assertTrue(tasks.stream().allMatch(Task::isDisposed));
	}
}
