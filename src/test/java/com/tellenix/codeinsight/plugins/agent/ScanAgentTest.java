package com.tellenix.codeinsight.plugins.agent;

import static com.tellenix.codeinsight.plugins.agent.AgentConfig.*;
import static com.tellenix.codeinsight.plugins.agent.AgentConfig.ScanProperties.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import scanserver.ScanServer;

class ScanAgentTest {
	static final String TOKEN = "test-token";
	static final String PROJECT = "test-project";
	static final String VERSION = "3.0.1";
	static final File SCANNER_JAR = new File(INTERNAL_EMBEDDED_SCANNER_JAR + VERSION + ".jar");

	@TempDir
	Path dir;
	ScanServer server;

	@BeforeEach
	void startServer() throws Exception {
		server = new ScanServer(0, TOKEN, PROJECT, VERSION);
	}

	@AfterEach
	void stopServer() {
		server.stop();
		System.clearProperty("codeinsight.agent.local");
	}

	Properties settings() {
		Properties p = new Properties();
		p.setProperty(CODEINSIGHT_SERVER.toString(), "http://localhost:" + server.port());
		p.setProperty(CODEINSIGHT_AUTH_TOKEN.toString(), TOKEN);
		p.setProperty(CODEINSIGHT_PROJECT_NAME.toString(), PROJECT);
		p.setProperty(PLUGIN_ROOT_PATH.toString(), dir.toString());
		p.setProperty(PLUGIN_PROJECT_NAME.toString(), "test-job");
		return p;
	}

	ScanExecutor executor(Properties settings) {
		return new ScanExecutor(ExecutionContext.getInstance(settings, System.out));
	}

	String folderOf(int files) throws IOException {
		Path folder = Files.createDirectories(dir.resolve("code").resolve("sub"));
		for (int i = 0; i < files; i++) {
			Files.writeString(folder.resolve("F" + i + ".java"), "class F" + i + " {}");
		}
		return dir.resolve("code").toString();
	}

	@Test
	void settingsRefuseNullEmptyAndBlankRequiredValues() {
		assertThrows(IllegalArgumentException.class, () -> ExecutionContext.getInstance(null, null));
		assertThrows(IllegalArgumentException.class, () -> ExecutionContext.getInstance(new Properties(), null));
		for (ScanProperties key : List.of(CODEINSIGHT_SERVER, CODEINSIGHT_AUTH_TOKEN, CODEINSIGHT_PROJECT_NAME, PLUGIN_ROOT_PATH)) {
			Properties p = settings();
			p.setProperty(key.toString(), " ");
			Exception e = assertThrows(IllegalArgumentException.class, () -> ExecutionContext.getInstance(p, null));
			assertTrue(e.getMessage().contains(key.toString()), e.getMessage());
		}
	}

	@Test
	void connectionAnswersByServerStatus() {
		assertEquals("Success", executor(settings()).testConnection());
		Properties wrongToken = settings();
		wrongToken.setProperty(CODEINSIGHT_AUTH_TOKEN.toString(), "wrong");
		assertEquals("User not authorized to access the project", executor(wrongToken).testConnection());
		server.stop();
		assertEquals("Invalid Response", executor(settings()).testConnection());
	}

	@Test
	void scanDownloadsScannerOnceAndUploadsFindings() throws Exception {
		ScanExecutor executor = executor(settings());
		for (File f : new File(INTERNAL_CLASSLOADER_BASE).listFiles()) {
			f.delete();
		}
		List<String> paths = List.of(folderOf(3), dir.resolve("missing").toString());
		assertEquals("SUCCESS", executor.scanCodebase(paths));
		assertEquals(1, server.downloads.get());
		assertEquals(3, JsonParser.parseString(server.received.get(0)).getAsJsonObject().get("fileCount").getAsInt());
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(INTERNAL_PROPS)) {
			stored.load(in);
		}
		assertEquals(server.md5, stored.getProperty(SCANNER_MD5));
		assertEquals(VERSION, stored.getProperty(SCANNER_VERSION));

		assertEquals("SUCCESS", executor.scanCodebase(paths));
		assertEquals(1, server.downloads.get());
		assertEquals(2, server.received.size());
	}

	@Test
	void cutDownloadIsNotUnpackedAndIsFetchedAgain() throws Exception {
		List<String> paths = List.of(folderOf(1));
		ScanExecutor executor = executor(settings());
		SCANNER_JAR.delete();
		server.cutDownloads = true;
		assertEquals("FAILURE", executor.scanCodebase(paths));
		assertFalse(SCANNER_JAR.exists());
		server.cutDownloads = false;
		assertEquals("SUCCESS", executor.scanCodebase(paths));
	}

	@Test
	void offlineScanRunsHeldScannerWithoutServer() throws Exception {
		List<String> paths = List.of(folderOf(2));
		assertEquals("SUCCESS", executor(settings()).scanCodebase(paths));
		server.stop();
		// the held zip must be unpacked again
		assertTrue(SCANNER_JAR.delete());
		System.setProperty("codeinsight.agent.local", "true");
		ScanExecutor offline = executor(settings());
		assertEquals("Success", offline.testConnection());
		assertEquals("SUCCESS", offline.scanCodebase(paths));
		assertTrue(SCANNER_JAR.isFile());
		assertEquals(1, server.received.size());
	}

	@Test
	void scanRefusesNullEmptyAndMissingPaths() {
		ScanExecutor executor = executor(settings());
		assertEquals("FAILURE", executor.scanCodebase(null));
		assertEquals("FAILURE", executor.scanCodebase(List.of()));
		assertEquals("FAILURE", executor.scanCodebase(List.of(dir.resolve("missing").toString())));
		assertEquals(0, server.downloads.get() + server.received.size());
	}
}
