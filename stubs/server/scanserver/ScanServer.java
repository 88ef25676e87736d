// Stand-in for the scan server that the agent's RestfulServer calls; it is not the real server.
// JDK only, on loopback. On start it compiles the embedded-scanner stand-in (stubs/scanner, found from
// the working directory) and serves it as codeaware-embedded.zip, whose one entry is
// codeaware-embedded-<version>.jar. Run from the project root:
//   java stubs/server/scanserver/ScanServer.java <port> <token> <project> <version>
package scanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

public class ScanServer {
	static final String SCANNER_SOURCE = "stubs/scanner/com/tellenix/codeaware/embedded/EmbeddedScanner.java";
	static final String AGENT_API = "/codeinsight/api/v1/agent/";
	static final String IMPORT_API = "/codeinsight/api/v1/importer/importInventory";

	/** The bodies that importInventory accepted, in order. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	/** How many times the scanner zip was served. */
	public final AtomicInteger downloads = new AtomicInteger();
	/** While set, the zip is cut off halfway and the connection dropped, as a failing network would. */
	public volatile boolean cutDownloads;
	public final String md5;

	private final String token;
	private final String project;
	private final String version;
	private final byte[] zip;
	private final HttpServer http;

	public static void main(String[] args) throws Exception {
		ScanServer server = new ScanServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Scan server stand-in on http://localhost:" + server.port() + " for project " + args[2]
				+ ", serving scanner " + args[3] + " (md5 " + server.md5 + ")");
	}

	/** Starts serving at once; port 0 takes a free port. */
	public ScanServer(int port, String token, String project, String version) throws Exception {
		this.token = token;
		this.project = project;
		this.version = version;
		zip = zip("codeaware-embedded-" + version + ".jar", scannerJar());
		md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(zip));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int status;
		byte[] reply = new byte[0];
		if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (path.equals(AGENT_API + "supports")) {
			status = project.equals(query.get("projectName")) ? 200 : 401;
		} else if (path.equals(AGENT_API + "status")) {
			String update = md5.equals(query.get("md5")) ? "no" : "yes";
			status = 200;
			reply = content("{\"update\":\"" + update + "\",\"md5\":\"" + md5 + "\",\"version\":\"" + version + "\"}");
		} else if (path.equals(AGENT_API + "download")) {
			status = 200;
			reply = zip;
			downloads.incrementAndGet();
		} else if (!path.equals(IMPORT_API)) {
			status = 404;
		} else if (project.equals(query.get("projectName"))) {
			status = 200;
			received.add(body);
			System.out.println("Received inventory for project " + project + ": " + body);
		} else {
			status = 404;
			reply = content("Project " + query.get("projectName") + " is not served here");
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		if (reply == zip && cutDownloads) {
			ex.getResponseBody().write(zip, 0, zip.length / 2);
			ex.getResponseBody().flush();
			throw new IOException("Download cut off");
		}
		ex.getResponseBody().write(reply);
		ex.close();
	}

	/** The server's reply form: the text as a JSON string under the key "Content: ". */
	private static byte[] content(String text) {
		String quoted = text.replace("\\", "\\\\").replace("\"", "\\\"");
		return ("{\"Content: \": \"" + quoted + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	/** Compiles the scanner stand-in and packs its classes into a jar. */
	private static byte[] scannerJar() throws Exception {
		Path classes = Files.createTempDirectory("scanner-classes");
		try {
			if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), SCANNER_SOURCE) != 0) {
				throw new IllegalStateException("Unable to compile " + SCANNER_SOURCE);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
				for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					jar.putNextEntry(entry(classes.relativize(f).toString().replace('\\', '/')));
					jar.write(Files.readAllBytes(f));
				}
			}
			return bytes.toByteArray();
		} finally {
			try (Stream<Path> files = Files.walk(classes)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** Entries carry a fixed time, so the same scanner gives the same MD5 after a restart. */
	private static ZipEntry entry(String name) {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(0);
		return entry;
	}

	private static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(entry(name));
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
