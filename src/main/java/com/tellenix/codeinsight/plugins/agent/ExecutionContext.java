/*
 * Validates and holds the settings for one scan, taken from a Properties object. It also saves the
 * downloaded scanner's checksum and version in agent.properties under the internal folder.
 * getInstance must run before anything logs, because the constructor sets the static log that
 * RestfulServer also writes through, and it creates the internal folder. The read methods return
 * null while that file is still new, and storeScannerData rewrites the whole file each time.
 */
package com.tellenix.codeinsight.plugins.agent;

import static com.tellenix.codeinsight.plugins.agent.AgentConfig.*;
import static com.tellenix.codeinsight.plugins.agent.AgentConfig.ScanProperties.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ExecutionContext {
	
	/**
	 * Static and replaced by each new instance, so every instance logs through the logger of the
	 * one built most recently.
	 */
	static AgentLogger log;

	private String codeinsightUri;
	private String codeinsightVersion;
	private String codeinsightAuthToken;
	private String codeinsightProjectName;
	private String pluginProjectName;
	private String pluginName;
	private String pluginVersion;
	private String pluginProjectDescription;
	private String rootPath;
	private String pathPrefix;
	private Properties pluginProperties = null;

	public static ExecutionContext getInstance(Properties props, PrintStream logger) {
		return new ExecutionContext(props, logger);
	}

	/**
	 * The server URI, auth token, project name and root path must be present and non-blank, or an
	 * IllegalArgumentException names the bad key. The plugin fields are optional and may stay
	 * null. Null or empty properties are rejected before any field is set.
	 */
	private ExecutionContext(Properties props, PrintStream logger) throws IllegalArgumentException {
		if (props != null && !props.isEmpty()) {
			codeinsightUri = props.getProperty(CODEINSIGHT_SERVER.toString());
			if (StringUtils.isBlank(codeinsightUri)) {
				throw new IllegalArgumentException("Found invalid " + CODEINSIGHT_SERVER + " value:" + codeinsightUri);
			}

			codeinsightAuthToken = props.getProperty(CODEINSIGHT_AUTH_TOKEN.toString());
			if (StringUtils.isBlank(codeinsightAuthToken)) {
				throw new IllegalArgumentException("Found invalid " + CODEINSIGHT_AUTH_TOKEN + " value:" + codeinsightAuthToken);
			}

			codeinsightProjectName = props.getProperty(CODEINSIGHT_PROJECT_NAME.toString());
			if (StringUtils.isBlank(codeinsightProjectName)) {
				throw new IllegalArgumentException("Found invalid " + CODEINSIGHT_PROJECT_NAME + " value:" + codeinsightProjectName);
			}

			rootPath = props.getProperty(PLUGIN_ROOT_PATH.toString());
			if (StringUtils.isBlank(rootPath)) {
				throw new IllegalArgumentException("Found invalid " + PLUGIN_ROOT_PATH + " value:" + rootPath);
			}

			pluginName = props.getProperty(PLUGIN_NAME.toString());
			pluginVersion = props.getProperty(PLUGIN_VERSION.toString());
			pluginProjectName = props.getProperty(PLUGIN_PROJECT_NAME.toString());
			pluginProjectDescription = props.getProperty(PLUGIN_PROJECT_DESC.toString());
			pathPrefix = props.getProperty(PLUGIN_PATH_PREFIX.toString());
			// Keeps a reference to the caller's Properties, so later changes by the caller show
			// through pluginProperties().
			pluginProperties = props;
			
			log = new AgentLogger(logger);

			// mkdirs reports failure by returning false, not by throwing, so this catch only sees
			// exceptions such as a SecurityException.
			try {
				(new File(INTERNAL_CLASSLOADER_BASE)).mkdirs();
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to create internal folder for codeinsight scanner", e);
			}
		} else {
			throw new IllegalArgumentException("Found null or empty properties.");
		}
	}

	String codeinsightUri() {
		return codeinsightUri;
	}


	/**
	 * Returns null when agent.properties did not exist yet; the file is created empty here. It
	 * also returns null when reading fails. On a first run, therefore, no stored checksum is sent
	 * to the server.
	 */
	String scannerMd5() {
		try {
			Properties prop = new Properties();
			File pFile = new File(INTERNAL_PROPS);
			// Recreates the internal folder if it was removed after construction, because
			// createNewFile below throws when the parent folder is missing.
			boolean createdDirs = new File(INTERNAL_CLASSLOADER_BASE).mkdirs();
			if (createdDirs) {
				log.info("Created dirs:"+pFile.getAbsolutePath());
			}
			boolean isNew = pFile.createNewFile();
			if (isNew) {
				return null;
			}
			try (FileInputStream in = new FileInputStream(pFile)) {
				prop.load(in);
			}
			return prop.getProperty(SCANNER_MD5);
		} catch (Exception e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
		return null;

	}

	/**
	 * Works like scannerMd5 but does not recreate the folder. It returns an empty string, not
	 * null, when reading fails. RestfulServer builds the scanner jar name from this value.
	 */
	String scannerVersion() {
		try {
			Properties prop = new Properties();
			File pFile = new File(INTERNAL_PROPS);

			boolean isNew = pFile.createNewFile();
			if (isNew) {
				return null;
			}
			try (FileInputStream in = new FileInputStream(pFile)) {
				prop.load(in);
			}
			return prop.getProperty(SCANNER_VERSION);
		} catch (Exception e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
		return "";
	}

	/**
	 * Keeps only the "md5" and "version" entries, under SCANNER_MD5 and SCANNER_VERSION, and drops
	 * other keys. A fresh Properties is written over the file, so any value not in this map is
	 * erased. A null or empty map leaves the file with no entries. Errors are logged, not thrown.
	 */
	void storeScannerData(Map<String, String> data) {
		try {
			Properties prop = new Properties();
			File pFile = new File(INTERNAL_PROPS);
			pFile.createNewFile();
			if (data != null && !data.isEmpty()) {
				for (String key : data.keySet()) {
					if (key.equals("md5")) {
						prop.setProperty(SCANNER_MD5, data.get(key));
					}
					if (key.equals("version")) {
						prop.setProperty(SCANNER_VERSION, data.get(key));
					}
				}
			}
			try (OutputStream out = new FileOutputStream(pFile)) {
				prop.store(out, null);
			}
			
		} catch (Exception e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
	}


	String codeinsightVersion() {
		return codeinsightVersion;
	}

	String codeinsightAuthToken() {
		return codeinsightAuthToken;
	}

	String codeinsightProjectName() {
		return codeinsightProjectName;
	}

	String pluginProjectName() {
		return pluginProjectName;
	}

	String pluginName() {
		return pluginName;
	}

	String pluginVersion() {
		return pluginVersion;
	}

	String pluginProjectDescription() {
		return pluginProjectDescription;
	}

	String rootPath() {
		return rootPath;
	}

	String pathPrefix() {
		return pathPrefix;
	}

	Properties pluginProperties() {
		return pluginProperties; 
	}

}
