/*
 * Holds the agent's shared constants: file locations under a hidden internal folder, the scanner's
 * main class name, property keys, the scanner method names, server REST paths and result codes.
 * The path fields are computed once, when the class loads, from system properties. Changing those
 * properties later does not change them. ExecutionContext and RestfulServer read all of these
 * through static imports.
 */
package com.tellenix.codeinsight.plugins.agent;

import static java.lang.System.getProperty;

import java.io.File;

final class AgentConfig {

	/**
	 * The base folder is the flx.agent.root system property, or the user's home when that is
	 * unset, plus ".internal". For example, a home of /home/u gives /home/u/.internal.
	 */
	static String INTERNAL_CLASSLOADER_BASE = getProperty("flx.agent.root", getProperty("user.home")) + File.separator + ".internal";
	/**
	 * Only a prefix. RestfulServer appends the stored scanner version and ".jar" to build the full
	 * jar path.
	 */
	static String INTERNAL_EMBEDDED_SCANNER_JAR = INTERNAL_CLASSLOADER_BASE + File.separator + "codeaware-embedded-";
	static String EMBEDDED_SCANNER_ZIP = INTERNAL_CLASSLOADER_BASE +File.separator + "codeaware-embedded.zip";
	static String INTERNAL_PROPS = INTERNAL_CLASSLOADER_BASE + File.separator + "agent.properties";

	static final String EMBEDDED_SCANNER_CLASS = "com.tellenix.codeaware.embedded.EmbeddedScanner";
	
	/**
	 * Keys under which ExecutionContext saves the server's "md5" and "version" values in
	 * agent.properties.
	 */
	static final String SCANNER_MD5 = "codeinsight.md5";
	static final String SCANNER_VERSION = "codeinsight.scanner.version";

	/**
	 * toString returns the property key, so a constant can be passed straight to
	 * Properties.getProperty.
	 */
	enum ScanProperties {
		CODEINSIGHT_SERVER("codeinsight.server"),
		CODEINSIGHT_AUTH_TOKEN("codeinsight.auth.token"),
		CODEINSIGHT_PROJECT_NAME("codeinsight.project.name"),
		// Plugin form information
		PLUGIN_NAME("plugin.name"),
		PLUGIN_VERSION("plugin.version"),
		PLUGIN_PROJECT_NAME("plugin.project.name"),
		PLUGIN_PROJECT_DESC("plugin.project.description"),
		PLUGIN_ROOT_PATH("plugin.root.path"),
		PLUGIN_PATH_PREFIX("plugin.path.prefix");

		private String pname;

		ScanProperties(String name){ pname = name; }
		public String toString() { return pname; }
		public String getName() { return pname; }
	}

	enum ScanMethod {
		configLogging,
		scan,
		scanSummary
	}

	/**
	 * Each constant is a URL path that RestfulServer sets on the configured server's scheme, host
	 * and port.
	 */
	enum ServerRestApis {
		supports("codeinsight/api/v1/agent/supports"),
		status("codeinsight/api/v1/agent/status"),
		download("codeinsight/api/v1/agent/download"),
		sendResults("codeinsight/api/v1/importer/importInventory");

		private String pname;

		ServerRestApis(String name){ pname = name; }
		public String toString() { return pname; }
		public String getName() { return pname; }
	}

	enum AgentResponse {
		SUCCESS,
		FAILURE
	}

	enum ServerResponse {
		SUCCESS("Success"),
		NOT_FOUND("Server Not Found"),
		INVALID_AUTH_TOKEN("Invalid Auth Token Found"),
		UNAUTHORIZED("User not authorized to access the project"),
		INVALID_RESPONSE("Invalid Response");

		private String pname;
		ServerResponse(String name){ pname = name; }
		public String toString() { return pname; }
	}

}
