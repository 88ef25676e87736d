/*
 * Writes agent messages to a supplied print stream, or to the console when the stream is null. On
 * the stream, errors get an "ERROR " prefix; without one they go to standard error unprefixed.
 */
package com.tellenix.codeinsight.plugins.agent;

import java.io.OutputStream;
import java.io.PrintStream;

class AgentLogger {
	private PrintStream logStream;

	AgentLogger(PrintStream logStream) {
		this.logStream = logStream; 
	}

	void info(String msg) {
		if (logStream == null) {
			System.out.println(msg);
		} else {
			logStream.println(msg);
		}
	}

	void error(String msg) {
		if (logStream == null) {
			System.err.println(msg);
		} else {
			logStream.println("ERROR " + msg);
		}
	}
	
	OutputStream getStream() {
		if (logStream == null) {
			return System.out;
		} else {
			return logStream;
		}
	}
}
