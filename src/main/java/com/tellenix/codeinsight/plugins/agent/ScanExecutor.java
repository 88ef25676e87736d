/*
 * Runs an embedded scanner on local paths and sends its output to the server. The constructor
 * needs a context and builds a RestfulServer from it. scanCodebase checks the paths, has the
 * server update the scanner jar, and then loads that jar in a new class loader. It then calls
 * configLogging, scan and scanSummary on the loaded class by reflection, and sends the summary and
 * the results. It reports the outcome as a SUCCESS or FAILURE string.
 */
package com.tellenix.codeinsight.plugins.agent;

import static com.tellenix.codeinsight.plugins.agent.ExecutionContext.log;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ScanExecutor {
	private ExecutionContext executionContext;
	private RestfulServer server;

	public ScanExecutor(ExecutionContext executionContext) {
		if (executionContext == null) 
			throw new RuntimeException("Execution context not set properly.");
		
		// Any failure while building the server is rethrown as a RuntimeException that carries
		// only the message, not the cause.
		try {
			server = new RestfulServer(executionContext);
		} catch (Exception e) {
			throw new RuntimeException("Unable to configure Codeinsight server properly, please check your settings.");
		}
		
		this.executionContext = executionContext;
	}
	
	public String testConnection() {
		return server.testConnection().toString();
	}

	public String scanCodebase(List<String> paths) {
		// The check fails only when no path is usable; with three paths and one missing, it passes
		// and all three are still handed to the scanner.
		if (!validatePaths(paths)) 
			return AgentConfig.AgentResponse.FAILURE.toString();
		
		server.updateExecutable();
		
		if (!server.scannerAvailable()) {
			log.error("***Unable to find the embedded scanner, check your settings and verify that codeinsight server is running.");
			return AgentConfig.AgentResponse.FAILURE.toString();
		}
		
		try {
			log.info("***Initializing embedded scan with " + executionContext.scannerVersion());
			System.setProperty("spring.jmx.enabled", "false");
			// flx.agent.root wins over user.home; with only user.home=/home/a, the root becomes
			// /home/a/.codeaware.
			System.setProperty("flx.root.dir", 
					System.getProperty("flx.agent.root", System.getProperty("user.home")) + File.separator + ".codeaware");
			URL url = new File(AgentConfig.INTERNAL_EMBEDDED_SCANNER_JAR + executionContext.scannerVersion() + ".jar").toURI().toURL();
			URLClassLoader classLoader = new URLClassLoader(new URL[]{url});

			// setting context classloader to use classloader. 
			Thread.currentThread().setContextClassLoader(classLoader);
			
			Class classToLoad = Class.forName(AgentConfig.EMBEDDED_SCANNER_CLASS, true, classLoader);
			log.info("***Loaded EmbeddedScanner");
			Object instance = classToLoad.getConstructor().newInstance();
			OutputStream logStream = log.getStream();
			// Logging is configured first so that scanner output during scan reaches the agent's
			// log stream.
			Method mtd = classToLoad.getDeclaredMethod(AgentConfig.ScanMethod.configLogging.name(), OutputStream.class);
			mtd.invoke(instance, logStream);
			
			String[] pathsArg = paths.toArray(new String[0]);
			Method scanMtd = classToLoad.getDeclaredMethod(AgentConfig.ScanMethod.scan.name(), pathsArg.getClass());
			log.info("***Calling EmbeddedScanner");
			// The cast to Object passes the array as the single argument instead of spreading it
			// as varargs.
			String scanResults = (String) scanMtd.invoke(instance, (Object) pathsArg);
			String scanSummary = (String) classToLoad.getDeclaredMethod(AgentConfig.ScanMethod.scanSummary.name()).invoke(instance);
			server.sendResults(scanSummary, scanResults);
			
			log.info("***Done scanning");
			return AgentConfig.AgentResponse.SUCCESS.toString();
		} catch (Exception e) {
			log.error("***Error during scanning occurred\n" + ExceptionUtils.getStackTrace(e));
			return AgentConfig.AgentResponse.FAILURE.toString();
		}
	}

	/**
	 * check paths list if it is null or if there are valid files inside it.
	 */
	private boolean validatePaths(List<String> paths) {
		if (paths == null) {
			log.error("***Empty scan paths list found.");
			return false;
		}
		
	    List<String> ignoredFilePaths = new ArrayList<String>();
	    for (String p : paths) {
	      File fp = new File(p);
	      if (!fp.exists() || !fp.canRead()) {
	    	  log.error("***Ignoring file path :" + p);
	    	  ignoredFilePaths.add(p);
	      }
	    }
	    
	    // An empty list gives 0 == 0 and is rejected like a list where every path is missing.
	    if (paths.size() == ignoredFilePaths.size()) {
	    	log.error("***No valid file paths found.");
	    	return false;
	    }
	    
	    return true;
	}
}
