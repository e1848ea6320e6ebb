/*
 * Holds the server's version string as one shared constant.
 */
package qmi.push.server.util;

public class Constant {
	public static final String VERSION = "dev.20180328.1";
}
