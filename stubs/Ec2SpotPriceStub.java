/*
 * Stand-in for Amazon EC2's DescribeSpotPriceHistory, for machines that can't reach EC2. It is reached
 * as an HTTPS proxy: it takes "CONNECT ec2.<region>.amazonaws.com:443", then TLS on that connection with
 * a throwaway self-signed key made at start, and answers with the rows of its data file whose region
 * and product description match the request. Not part of the program.
 *
 * Start: java stubs/Ec2SpotPriceStub.java <port> <data.csv> [page size, 1000 if left out]
 * Data file: one row a spot price, "region,availabilityZone,instanceType,productDescription,spotPrice,timestamp"
 * with the timestamp in ISO-8601 UTC; lines starting with # are skipped. An answer holds at most a page
 * of rows and, when more follow, a nextToken that the next request hands back.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Ec2SpotPriceStub {

	private static List<String[]> rows = new ArrayList<String[]>();
	private static SSLContext tls;
	private static int pageSize;

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.split(",", -1));
		pageSize = args.length > 2 ? Integer.parseInt(args[2]) : 1000;
		tls = throwawayTls();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
				InetAddress.getLoopbackAddress());
		System.out.println("EC2 stand-in listening on port " + args[0]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/**
	 * Make a self-signed key with the JDK's keytool in a temporary folder and build a server TLS
	 * context on it.
	 */
	private static SSLContext throwawayTls() throws Exception {
		File dir = Files.createTempDirectory("ec2-stub").toFile();
		File store = new File(dir, "key.p12");
		char[] pass = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		store.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void serve(Socket socket) {
		try (Socket plain = socket) {
			List<String> head = readHead(plain.getInputStream());
			OutputStream out = plain.getOutputStream();
			// A connection that only checks the port sends nothing.
			if (head.isEmpty())
				return;
			String[] connect = head.get(0).split(" ");
			if (!connect[0].equals("CONNECT")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			// "ec2.us-east-1.amazonaws.com:443" gives "us-east-1".
			String region = connect[1].replaceFirst("^ec2\\.", "").replaceFirst("\\.amazonaws\\.com(:\\d+)?$", "");
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, true)) {
				InputStream in = secure.getInputStream();
				int length = 0;
				for (String header : readHead(in))
					if (header.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(header.substring(15).trim());
				String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
				answer(secure.getOutputStream(), region, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answer a DescribeSpotPriceHistory form body with the data rows of the region whose product
	 * description is one of the request's ProductDescription.N, one page from the row that NextToken
	 * names.
	 */
	private static void answer(OutputStream out, String region, String form) throws IOException {
		List<String> descriptions = new ArrayList<String>();
		String action = "";
		int start = 0;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
			if (kv[0].equals("Action"))
				action = value;
			else if (kv[0].startsWith("ProductDescription."))
				descriptions.add(value);
			else if (kv[0].equals("NextToken"))
				start = Integer.parseInt(value);
		}
		String status;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (action.equals("DescribeSpotPriceHistory")) {
			status = "200 OK";
			xml.append("<DescribeSpotPriceHistoryResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">")
					.append("<requestId>").append(UUID.randomUUID()).append("</requestId><spotPriceHistorySet>");
			List<String[]> matching = new ArrayList<String[]>();
			for (String[] row : rows)
				if (row[0].equals(region) && descriptions.contains(row[3]))
					matching.add(row);
			int end = Math.min(start + pageSize, matching.size());
			for (String[] row : matching.subList(start, end))
				xml.append("<item><instanceType>").append(row[2])
						.append("</instanceType><productDescription>").append(row[3])
						.append("</productDescription><spotPrice>").append(row[4])
						.append("</spotPrice><timestamp>").append(row[5])
						.append("</timestamp><availabilityZone>").append(row[1])
						.append("</availabilityZone></item>");
			xml.append("</spotPriceHistorySet>");
			if (end < matching.size())
				xml.append("<nextToken>").append(end).append("</nextToken>");
			xml.append("</DescribeSpotPriceHistoryResponse>");
		} else {
			status = "400 Bad Request";
			xml.append("<Response><Errors><Error><Code>InvalidAction</Code><Message>Not served by this stand-in: ")
					.append(action).append("</Message></Error></Errors><RequestID>")
					.append(UUID.randomUUID()).append("</RequestID></Response>");
		}
		byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml;charset=UTF-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/**
	 * Read the request line and headers up to the blank line, byte by byte so nothing past them is
	 * taken.
	 */
	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			if (b == '\n') {
				String text = new String(line.toByteArray(), StandardCharsets.US_ASCII).trim();
				if (text.isEmpty())
					return lines;
				lines.add(text);
				line.reset();
			} else
				line.write(b);
		}
		return lines;
	}
}
