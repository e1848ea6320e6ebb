/*
 * Builds timestamped log lines tagged with the owning class's simple name and passes them to
 * LoggerUtil; info and error go through insertLog, while infoCheck goes through insertCheckLog.
 */
package qmi.push.server.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class Logger {
	
	private String className;
	private SimpleDateFormat sdf;
	
	public Logger(Class<?> clazz) {
		sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		className = clazz.getSimpleName();
	}
	
	public void info(String log) {
		String date = sdf.format(System.currentTimeMillis());
		LoggerUtil.insertLog(date + " [" + className + "] " + log + "\n");
	}
	
	public void infoCheck(String log) {
		String date = sdf.format(System.currentTimeMillis());
		LoggerUtil.insertCheckLog(date + " [" + className + "] " + log + "\n");
	}
	
	/**
	 * Appends the throwable's full stack trace, captured into a string through the PrintWriter,
	 * after the message.
	 */
	public void error(String log, Throwable t) {
		String date = sdf.format(System.currentTimeMillis());
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		LoggerUtil.insertLog(date + " [" + className + "] " + log + "\n" + sw.getBuffer().toString() + "\n");
	}
}
