/*
 * Appends log text to two files under a relative log directory, which initLoggerStore opens once.
 * insertLog also echoes to standard output. The methods synchronize on the class, so lines from
 * different threads don't interleave. Until the files are opened, or if opening fails, file output
 * is skipped.
 */
package qmi.push.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class LoggerUtil {
	
	private static Writer logWriter; // log/sender.log
	private static Writer checkLogWriter; // log/check.log, 連線檢查另外存
	
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}
	
	public static synchronized void initLoggerStore() {
		// Later calls return here, so the files are never reopened.
		if (logWriter != null) {
			return;
		}
		File dir = new File("log");
		dir.mkdirs();
		try {
			logWriter = new OutputStreamWriter(new FileOutputStream(new File(dir, "sender.log"), true), StandardCharsets.UTF_8);
			checkLogWriter = new OutputStreamWriter(new FileOutputStream(new File(dir, "check.log"), true), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static synchronized void insertLog(String log) {
		System.out.print(log);
		if (logWriter != null) {
			try {
				logWriter.write(log);
				// Flushing after each write makes the text readable from the file at once.
				logWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static synchronized void insertCheckLog(String log) {
		if (checkLogWriter != null) {
			try {
				checkLogWriter.write(log);
				checkLogWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
