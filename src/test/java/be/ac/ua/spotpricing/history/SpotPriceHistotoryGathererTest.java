/*
 * Runs the gatherer's main against a stub EC2 server started as a separate Java process, which the
 * JVM reaches as its HTTPS proxy, then checks the CSV files written under output. The test writes
 * the stub's data rows to a temp file, picks a free port, starts the stub, waits for it to listen,
 * and sets the proxy properties before calling main. @After kills the stub.
 */
package be.ac.ua.spotpricing.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Job 1: gather the spot price history, against the EC2 stand-in in stubs/ reached as an HTTPS proxy
 */
public class SpotPriceHistotoryGathererTest {

	/**
	 * Null until the test launches the stub, so stopStub must check it.
	 */
	private Process stub;

	@After
	public void stopStub() {
		if (stub != null)
			stub.destroy();
	}

	@Test
	public void writesOneCsvPerRegionOsAndInstanceType() throws Exception {
		// Columns are region, zone, instance type, product description, price and ISO timestamp,
		// as the stub's data file expects.
		Path data = Files.createTempFile("spot-prices", ".csv");
		Files.write(data, Arrays.asList(
				"us-east-1,us-east-1a,m1.small,SUSE Linux,0.041000,2026-12-01T09:30:00.000Z",
				"us-east-1,us-east-1b,m1.small,Linux/UNIX,0.027000,2026-12-01T10:00:00.000Z",
				"us-east-1,us-east-1c,m1.small,Linux/UNIX,0.029000,2026-12-01T10:30:00.000Z",
				"us-east-1,us-east-1a,m1.small,Windows,0.052000,2026-12-01T10:00:00.000Z",
				"us-east-1,us-east-1a,c1.medium,Red Hat Enterprise Linux,0.110000,2026-12-01T08:15:00.000Z",
				"eu-west-1,eu-west-1b,c1.medium,Windows,0.140000,2026-12-01T11:45:00.000Z"));
		// Binding port 0 gets a free port from the OS. The socket closes before the stub binds
		// that port.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Two rows a page, so the third us-east-1 Linux row comes only by following the next-page token.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(System.getProperty("basedir"), "stubs/Ec2SpotPriceStub.java").getPath(),
				String.valueOf(port), data.toString(), "2").inheritIO().start();
		waitForPort(port);
		// Set only once the stub answers, so every HTTPS call from main goes through it.
		// Certificate checks are off because the stub's key is self-signed.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(port));
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");

		SpotPriceHistotoryGatherer.main(new String[0]);

		// No file for us-west-1, ap-southeast-1, eu-west-1 Linux or the Red Hat only c1.medium.
		try (Stream<Path> files = Files.walk(Paths.get("output"))) {
			assertEquals(Arrays.asList("output/linux/us-east/us-east-1.linux.m1.small.csv",
					"output/windows/eu-west/eu-west-1.windows.c1.medium.csv",
					"output/windows/us-east/us-east-1.windows.m1.small.csv"),
					files.filter(Files::isRegularFile).map(Path::toString).sorted().collect(Collectors.toList()));
		}
		// The first page holds 09:30 and 10:00 and carries nextToken 2, so 10:30 arrives on the
		// second page. The order matches the data file, and the timestamps lose their T and
		// milliseconds.
		assertEquals(Arrays.asList("2026-12-01 09:30:00,0.041000", "2026-12-01 10:00:00,0.027000",
				"2026-12-01 10:30:00,0.029000"),
				rows("output/linux/us-east/us-east-1.linux.m1.small.csv"));
		assertEquals(Arrays.asList("2026-12-01 10:00:00,0.052000"),
				rows("output/windows/us-east/us-east-1.windows.m1.small.csv"));
		assertEquals(Arrays.asList("2026-12-01 11:45:00,0.140000"),
				rows("output/windows/eu-west/eu-west-1.windows.c1.medium.csv"));
	}

	private static List<String> rows(String file) throws IOException {
		return Files.readAllLines(Paths.get(file));
	}

	private void waitForPort(int port) throws InterruptedException {
		// Polls every 200 ms for up to 60 seconds.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			try (Socket socket = new Socket("localhost", port)) {
				// The stub reads nothing from a connection that only opens and closes.
				return;
			} catch (IOException e) {
				// Fails at once if the stub process has exited, instead of waiting out the
				// deadline.
				assertTrue("EC2 stand-in stopped", stub.isAlive());
				Thread.sleep(200);
			}
		}
		throw new AssertionError("EC2 stand-in did not answer on port " + port);
	}
}
