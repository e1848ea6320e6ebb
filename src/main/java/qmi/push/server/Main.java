/*
 * Entry point that creates one QcmSender and pushes a single fixed text message to one fixed
 * topic, then returns.
 */
package qmi.push.server;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class Main {

	private static final long JOB_INTERVAL = 60 * 60 * 1000;
	
	private static Random random = new Random();
	protected static final ScheduledExecutorService m_scheduler = Executors.newScheduledThreadPool(1);
	private static Integer msgIndex = 0;
	private static final AtomicInteger mAtomicMessageId = new AtomicInteger(0);	

	public static void main(String[] args) throws Exception {
		// The sender's background thread and timer keep running after this call returns, so the
		// process does not exit on its own.
		QmitTest();
	}
	
	
	private static void QmitTest() {
		// The broker host comes from the system property qmi.push.address, with a default used
		// when it is unset; the port is fixed at 1884.
		QcmSender sender = new QcmSender(System.getProperty("qmi.push.address", "203.0.113.10"), 1884);
		try {
			sender.send("GG輪班救台灣", "topicb0a361b158a258c9");
		} catch (Exception e) {
			// Connection failures inside QcmSender are printed there, so only failures from send
			// itself reach this handler.
			e.printStackTrace();
		}
	}

}
