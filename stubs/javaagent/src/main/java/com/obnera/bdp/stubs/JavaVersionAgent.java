package com.obnera.bdp.stubs;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in, not part of the product: a -javaagent used by the scripts in stubs/. HBase 0.98's
 * ClassSize parses the system property java.version and fails on "17.x"; -Djava.version is ignored
 * on JDK 17, so this agent sets it before main (and before any HBase class) runs.
 */
public class JavaVersionAgent {

	public static void premain(String args, Instrumentation inst) {
		System.setProperty("java.version", "1.8.0_202");
	}
}
