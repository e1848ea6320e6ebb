/*
 * Spreads queued MQTT publishes over five SocketPublisher connections. send encodes each topic and
 * message into one length-prefixed byte array on a MapDB queue held in direct memory. Each
 * publisher is created on its own thread, because creating one blocks until it is connected. Five
 * sender threads each poll the queue; when a thread's publisher is connected it drains every
 * pending entry, decodes each one and publishes it on that connection.
 */
package qmi.push.server;

import java.util.ArrayList;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Queues;

import qmi.push.server.util.Constant;
import qmi.push.server.util.Logger;

public class SocketSender {
	private Queues.Queue<byte[]> messageQueue;
	/**
	 * The same count sets the number of connections and the number of sender threads.
	 */
	private static int threadCount = 5;
	private SocketPublisher[] publisherArray = new SocketPublisher[threadCount];
	private Logger logger = new Logger(SocketSender.class);

	public SocketSender(String address, int port) {
		logger.info("DS2 Sender Version: " + Constant.VERSION);

		DB db = DBMaker.newMemoryDirectDB().make();
		// Queue name "message_queue" in an in-memory direct (off-heap) MapDB store.
		messageQueue = (Queues.Queue) db.getQueue("message_queue");

		try {
			for (int i = 0; i < threadCount; i++) {
				final int index = i;
				Thread connTask = new Thread(new Runnable() {
					public void run() {
						// The slot stays null until the connection succeeds, and the sender thread
						// skips null slots.
						publisherArray[index] = new SocketPublisher(address, port);
					}
				});
				connTask.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// start multi-threading sender
		for (int i = 0; i < threadCount; i++) {
			final int index = i;

			Thread sendTask = new Thread(new Runnable() {
				public void run() {
					while (true) {
						ArrayList<byte[]> list = new ArrayList<byte[]>();

						SocketPublisher publisher = publisherArray[index];

						if (publisher != null && publisher.isConnected()) {
							// The lock lets only one thread drain at a time; whichever drains
							// first takes every pending entry.
							synchronized (messageQueue) {
								messageQueue.drainTo(list);
							}
						}

						for (byte[] queuedBody : list) {
							try {
								if (null != queuedBody && queuedBody.length > 0) {
									byte topicLength = queuedBody[0];
									byte[] topicByte = new byte[topicLength];
									byte[] messageByte = new byte[queuedBody.length - 1 - topicLength];
									System.arraycopy(queuedBody, 1, topicByte, 0, topicLength);
									System.arraycopy(queuedBody, 1 + topicLength, messageByte, 0,
											queuedBody.length - 1 - topicLength);
									String topic = new String(topicByte);
									// If the write fails, publish reconnects on this sender thread
									// before the next entry is handled.
									publisher.publish(topic, messageByte);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						try {
							// Sleeps 23, 33, 43, 53 and 63 ms for indexes 0 to 4, so the threads
							// poll at different rates.
							Thread.sleep(23 + index * 10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			});
			sendTask.start();
		}

	}

	public void send(String message, String topic) throws Exception {
		send(message, new String[] { topic });
	}

	public void send(String message, String[] topics) throws Exception {
		for (String topic : topics) {
			byte[] topicByte = topic.getBytes();
			byte[] messageByte = message.getBytes();
			byte[] queueBody = new byte[1 + topicByte.length + messageByte.length];
			// The same layout as Sender: one length byte, then the topic bytes, then the message
			// bytes.
			queueBody[0] = (byte) topicByte.length; // set topic size
			System.arraycopy(topicByte, 0, queueBody, 1, topicByte.length); // copy topic bytes to queue bytes
			System.arraycopy(messageByte, 0, queueBody, topicByte.length + 1, messageByte.length); // copy message bytes to queue bytes

			messageQueue.put(queueBody);

		}

	}

}
