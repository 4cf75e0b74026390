/*
 * Stand-in for Compaq's com.compaq.svctools.desta.util.CheckJVMversion, which
 * no package registry serves. HttpFileResponse and HttpJarResponse call only
 * isOSvms(), to choose between writeVMSContent and writeNormalContent.
 */
package com.compaq.svctools.desta.util;

public class CheckJVMversion {

	/**
	 * True when the JVM runs on OpenVMS, as its os.name says.
	 */
	public static boolean isOSvms() {
		return System.getProperty("os.name", "").toUpperCase().indexOf("VMS") >= 0;
	}
}
