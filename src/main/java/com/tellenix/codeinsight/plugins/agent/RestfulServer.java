/*
 * Handles the agent's HTTP traffic with the server. It checks that the server accepts the project,
 * asks whether a newer scanner exists, downloads and unpacks the scanner zip into the internal
 * folder, and posts scan results. scannerAvailable is the entry path: it runs testConnection, then
 * updateExecutable. updateExecutable goes through isUpdateNeeded and isUpdateAvailable, which save
 * the server's md5 and version via ExecutionContext, and downloads the scanner when needed. A
 * boolean system property read in the constructor turns on local mode. In local mode the
 * connection counts as good, no update is reported, the bundled zip is unpacked instead of
 * downloaded, and results are only logged.
 */
package com.tellenix.codeinsight.plugins.agent;

import static com.tellenix.codeinsight.plugins.agent.AgentConfig.*;
import static com.tellenix.codeinsight.plugins.agent.AgentConfig.ServerRestApis.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

class RestfulServer {

	private boolean local = false;
	private String host;
	private String scheme;
	private int port;
	private ExecutionContext ec;

	/**
	 * Keeps only the scheme, host and port of the configured URI, because every request sets its
	 * own path. A URI with no explicit port gives -1, which URIBuilder treats as no port, so the
	 * scheme's default port is used. A malformed URI throws here.
	 */
	RestfulServer(ExecutionContext ec) throws Exception {
		local = Boolean.getBoolean("codeinsight.agent.local");
		this.ec = ec;
		URL aURL = new URL(ec.codeinsightUri());
		scheme = aURL.getProtocol();
		host = aURL.getHost();
		port = aURL.getPort();
	}

	/**
	 * Builds a GET to the given path, with each param as a query parameter, the auth token and a
	 * JSON content type. Extra headers are applied last and replace defaults with the same name,
	 * since setHeader replaces. A new client is built per call, and the response is returned for
	 * the caller to read.
	 */
	private CloseableHttpResponse executeRequest(ServerRestApis api, 
				Map<String, String> headers,
				Map<String, String> params) throws Exception {
		CloseableHttpClient client = HttpClients.custom().build();
		URIBuilder builder = new URIBuilder();
		builder.setScheme(scheme)
			.setHost(host)
			.setPort(port)
			.setPath(api.toString());

		if (params != null) {
			for (String key : params.keySet()) {
				builder.setParameter(key, params.get(key));
			}
		}
		
		RequestBuilder rbuilder = RequestBuilder.get();
		rbuilder.setUri(builder.build());
		rbuilder.setHeader("Authorization", ec.codeinsightAuthToken());
		rbuilder.setHeader("Content-Type", "application/json");
		
		if (headers != null) {
			for (String key : headers.keySet()) {
				rbuilder.setHeader(key, headers.get(key));
			}
		}
		CloseableHttpResponse response = client.execute(rbuilder.build());
		ec.log.info("Recieved status code [" + response.getStatusLine().getStatusCode() + "] for request :::" + rbuilder.getUri().toString());
		return response;
	}


	/**
	 * Maps the supports endpoint's status: 200 gives SUCCESS, 401 gives UNAUTHORIZED and 404 gives
	 * NOT_FOUND. Any other status, or an exception, gives INVALID_RESPONSE.
	 */
	ServerResponse testConnection() {
		if (local) {
			return ServerResponse.SUCCESS;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("projectName", ec.codeinsightProjectName());

		try {
			CloseableHttpResponse response = executeRequest(supports, null, params);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 404) {
				return ServerResponse.NOT_FOUND;
			} else if (statusCode == 401) {
				return ServerResponse.UNAUTHORIZED;
			} else if (statusCode == 200) {
				return ServerResponse.SUCCESS;
			}
		} catch (Exception e) {
			ec.log.error("Error during testing connection \n" + ExceptionUtils.getStackTrace(e));
		}
		return ServerResponse.INVALID_RESPONSE;
	}

	/**
	 * Sends the stored checksum to the status endpoint. It expects a JSON object whose "Content: "
	 * entry is itself a JSON string holding "update", "md5" and "version". Those values are saved
	 * before the answer is read, so the stored version follows the server even when no update is
	 * due. Returns true only when "update" is exactly "yes". A non-200 status or any error gives
	 * false.
	 */
	boolean isUpdateAvailable() {
		if (local) {
			return false;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("md5", ec.scannerMd5());

		try {
			CloseableHttpResponse response = executeRequest(status, null, params);
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			final String bodyAsString = EntityUtils.toString(response.getEntity());
    			ec.log.info(bodyAsString);
			Map<String, String> responseBody = new Gson().fromJson(bodyAsString, Map.class);
			final String data = responseBody.get("Content: ");
			Map<String, String> dataMap = new Gson().fromJson(data, Map.class);
			ec.storeScannerData(dataMap);
			return dataMap.get("update").equals("yes");
		} catch (Exception e) {
			ec.log.error("Error during checking for update \n" + ExceptionUtils.getStackTrace(e));
			return false; 
		}
	}


	void updateExecutable() {
		if (isUpdateNeeded()) {
			downloadExecutable();
		}
	}

	/**
	 * Returns false at once if the connection test fails. Otherwise it may download, then checks
	 * again. The second check makes another status request, so true requires the server to report
	 * no update and the jar for the stored version to be readable.
	 */
	boolean scannerAvailable() {
		ServerResponse response = testConnection();
		if (response != ServerResponse.SUCCESS) {
			return false;
		}
		updateExecutable();
		return (!isUpdateNeeded());
	}

	/**
	 * Pretty-prints and logs the summary first, so a summary that is not valid JSON throws before
	 * anything is sent. Local mode stops after logging. Otherwise it posts the prepared JSON as a
	 * text/plain body, with the project name as a query parameter. Any status other than 200
	 * throws a RuntimeException carrying the error body's "Content: " entry, or an empty string.
	 */
	void sendResults(String summary, String results) throws Exception {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonParser jp = new  JsonParser();
		JsonElement je = jp.parse(summary);
		String prettySummaryString = gson.toJson(je);
		ec.log.info("Scan Summary :::" + "\n" + prettySummaryString);
    	if (local) {
        	return;
		}

		String resultJson = prepareResultJson(summary, results);

		CloseableHttpClient client = HttpClients.custom().build();
		URIBuilder builder = new URIBuilder();
		builder.setScheme(scheme)
			.setHost(host)
			.setPort(port)
			.setPath(sendResults.toString());

		HttpUriRequest request = RequestBuilder.post()
					.setUri(builder.build())
		            .setHeader("Content-Type", "text/plain")
					.setEntity(new StringEntity(resultJson))
					.setHeader("Authorization", ec.codeinsightAuthToken())
					.addParameter("projectName", ec.codeinsightProjectName())
					.build();

		CloseableHttpResponse response = client.execute(request);

		ec.log.info("Recieved status code [" + response.getStatusLine().getStatusCode() + "] for request :::" + builder.build().toString() + "?projectName=" + ec.codeinsightProjectName()); 
		if (response.getStatusLine().getStatusCode() == 200) {
			ec.log.info("***Please check for results at " + ec.codeinsightUri()); 
			return;
		} else {
			String data = "";
			final String bodyAsString = EntityUtils.toString(response.getEntity());
			if (bodyAsString != null) {
				Map<String, String> responseBody = new Gson().fromJson(bodyAsString, Map.class);		
				if (responseBody != null) {
					data = responseBody.get("Content: ");
				}
			}
			throw new RuntimeException("Error occurred wrong while sending results to codeinsight server: " + data);
		}
	}

	/**
	 * Wraps the findings string in a JSON object together with plugin metadata. fileCount is the
	 * summary's files.totalCount, or 0 when the summary is blank, empty or lacks "files". Gson
	 * reads untyped numbers as Double, hence the Number cast: 42 arrives as 42.0 and intValue
	 * gives 42. Findings stays a string, so it is written as an escaped JSON string.
	 */
	@SuppressWarnings("unchecked")
	private String prepareResultJson(String summary, String results) {
		int totalFiles = 0;
		if (!StringUtils.isBlank(summary)) {
			Map<String, Object> summaryObj = new Gson().fromJson(summary, Map.class);
			if (summaryObj != null && !summaryObj.isEmpty()) {
				Map<String, Number> metricsData = (Map<String, Number>)summaryObj.get("files");
				if (metricsData != null) {
					totalFiles = metricsData.get("totalCount").intValue();
				}
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("source", ec.pluginName());
		result.put("sourceVersion", ec.pluginVersion());
		result.put("jobName", ec.pluginProjectName());
		result.put("description", ec.pluginProjectDescription());
		result.put("rootPath", ec.rootPath());
		result.put("pathPrefix", ec.pathPrefix());
		result.put("fileCount", totalFiles);
		result.put("findings", results);
		return new Gson().toJson(result);
	}

	
	/**
	 * In local mode, unpacks the bundled zip. Otherwise it sends a GET to the download path, with
	 * a zip content type replacing the JSON default, streams the body to the zip file and then
	 * unpacks it. A failure while writing the zip is logged and skips the unpacking. Nothing here
	 * throws; every error is logged.
	 */
	private void downloadExecutable() {
		if (local) {
			try {
				unZipIt(EMBEDDED_SCANNER_ZIP, INTERNAL_CLASSLOADER_BASE);
			} catch (Exception e) {
				ec.log.error("Failed to unzip the scanner executable\n" + ExceptionUtils.getStackTrace(e));
			}
			return;
		}
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/zip");
	
		try {
			CloseableHttpResponse response = executeRequest(download, headers, null);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				ec.log.info("***Downloading embedded scanner"); 
				try (BufferedInputStream in = new BufferedInputStream(is);
					  FileOutputStream fos = new FileOutputStream(EMBEDDED_SCANNER_ZIP);
					  BufferedOutputStream bout = new BufferedOutputStream(fos, 1024)) { 
					byte[] data = new byte[1024];
					int i;
					// read returns -1 only at end of stream, so the loop copies every byte, in
					// chunks of up to 1024.
					while ((i = in.read(data, 0, 1024)) >= 0) {
						bout.write(data, 0, i); 
					}
				} catch (Exception e) {
					ec.log.error("Error during downloading executable \n" + ExceptionUtils.getStackTrace(e));
					return;
				}
				ec.log.info("***Done downloading embedded scanner"); 
				unZipIt(EMBEDDED_SCANNER_ZIP, INTERNAL_CLASSLOADER_BASE);
			} else {
				ec.log.error("Failed to download the scanner executable, check server settings.");
			}
		} catch (Exception e) {
			ec.log.error("Error during prepping executable \n" + ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Extracts each entry under outputFolder and overwrites existing files. The separator is
	 * appended to the folder path so that a sibling sharing the prefix, such as .internal2 beside
	 * .internal, fails the check. A failing entry is logged and the rest continue. Failures
	 * opening the archive are logged, not thrown, and the closing message is logged either way.
	 */
	private void unZipIt(String zipFile, String outputFolder) throws Exception {
	    File folder = new File(outputFolder);
	    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
		    ZipEntry entry = zis.getNextEntry();
			while(entry != null){
				File file = new File(folder.getAbsolutePath(), entry.getName());
				// skip entries that would land outside the target folder
				if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					ec.log.error("Skipping entry outside of target folder: " + entry.getName());
				} else if(entry.isDirectory()) {
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if(!parent.exists()){
						parent.mkdirs();
					}

					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
						byte[] buffer = new byte[1024];
						int count;
						// zis.read returns -1 at the end of the current entry, so each file
						// receives only its own bytes.
						while ((count = zis.read(buffer)) != -1) {
							bos.write(buffer, 0, count);
						}
					} catch (Exception entryException) {
						ec.log.error("Error during processing(" + file.getName() + ") \n" + ExceptionUtils.getStackTrace(entryException));
					}
				}
				entry = zis.getNextEntry();
			}
		} catch (Exception e) {
			ec.log.error("Error during unzipping the executable \n" +  ExceptionUtils.getStackTrace(e));
		}
		ec.log.info("***Done updating internal executable");
	}

	/**
	 * An update is needed if the server reports one, or if the jar for the stored version is
	 * missing or unreadable. isUpdateAvailable runs first and may overwrite the stored version, so
	 * the jar checked is the one the server just named.
	 */
	private boolean isUpdateNeeded() {
		if (isUpdateAvailable()) {
			return true;
		}
		// For example, a stored version of 3.1 gives the jar prefix path followed by "3.1.jar".
		File executable = new File(INTERNAL_EMBEDDED_SCANNER_JAR + ec.scannerVersion() + ".jar");
		if (executable.exists() && executable.canRead()) {
			return false;
		}
		return true;
	}

}
