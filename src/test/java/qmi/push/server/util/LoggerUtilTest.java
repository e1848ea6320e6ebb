/*
 * Checks that info and error go only to sender.log and infoCheck only to check.log. Each line must
 * read "[simple class name] text", and a logged exception must start on the following line.
 */
package qmi.push.server.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerUtilTest {

	@Test
	public void linesLandInTheirFiles() throws Exception {
		LoggerUtil.initLoggerStore();
		// The second call must do nothing, leaving the writers the first call opened.
		LoggerUtil.initLoggerStore();
		Logger logger = LoggerUtil.getLogger(LoggerUtilTest.class);
		// The files are opened for append and keep lines from earlier runs, so the nanoTime mark
		// picks out this run's lines.
		String mark = String.valueOf(System.nanoTime());
		logger.info("info " + mark);
		logger.error("error " + mark, new IllegalStateException("cause " + mark));
		logger.infoCheck("check " + mark);

		String log = new String(Files.readAllBytes(new File("log/sender.log").toPath()), StandardCharsets.UTF_8);
		String check = new String(Files.readAllBytes(new File("log/check.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("[LoggerUtilTest] info " + mark + "\n"));
		assertTrue(log.contains("[LoggerUtilTest] error " + mark + "\njava.lang.IllegalStateException: cause " + mark));
		assertTrue(check.contains("[LoggerUtilTest] check " + mark + "\n"));
		assertFalse(log.contains("check " + mark));
		assertFalse(check.contains("info " + mark));
	}
}
