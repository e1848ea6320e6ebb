/*
 * Runs the three senders against a real moquette MQTT broker on a free local port. One broker
 * serves the whole class, started before any test and stopped after all of them. Paho clients
 * subscribe and collect what arrives into queues that each test polls. The socket test starts a
 * second broker late on its own port to check messages queued while nothing listened.
 */
package qmi.push.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

public class PushSendersTest {

	private static Server broker;
	private static int port;

	private static Server startBroker(int port) throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		// With websocket and persistence off, the broker listens only on the chosen TCP port and
		// writes nothing to disk.
		props.setProperty("websocket_port", "disabled");
		props.setProperty("persistence_enabled", "false");
		Server server = new Server();
		server.startServer(new MemoryConfig(props));
		return server;
	}

	// moquette 的 getPort() 在 bind 完成通知前會是 0, 所以先選好空的 port
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		port = freePort();
		broker = startBroker(port);
	}

	@AfterClass
	public static void stopBroker() {
		broker.stopServer();
	}

	private static BlockingQueue<MqttMessage> subscribe(int port, String topic) throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
		// The listener runs on the Paho client's thread, so messages reach the test thread through
		// the thread-safe queue.
		client.subscribe(topic, (t, message) -> received.add(message));
		return received;
	}

	private static MqttMessage next(BlockingQueue<MqttMessage> received) throws InterruptedException {
		// The 10 second limit makes a missing message fail the test instead of blocking it
		// forever.
		MqttMessage message = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", message);
		return message;
	}

	@Test
	public void qcmSenderSendsJsonToEachTopic() throws Exception {
		String[] topics = { "qcm/a", "qcm/b" };
		// Both subscriptions exist before send, so the broker has a listener on each topic when it
		// routes the message.
		BlockingQueue<MqttMessage> a = subscribe(port, topics[0]), b = subscribe(port, topics[1]);
		new QcmSender("127.0.0.1", port).send("GG輪班救台灣", topics);
		for (BlockingQueue<MqttMessage> received : Arrays.asList(a, b)) {
			JSONObject json = new JSONObject(new String(next(received).getPayload(), "utf-8"));
			assertEquals("GG輪班救台灣", json.getString("message"));
			assertFalse(json.getString("guid").isEmpty());
			assertEquals(-1, json.getInt("expire_time"));
		}
	}

	@Test
	public void senderPublishesRetainedMapMessage() throws Exception {
		// moquette 0.17 不保存 QoS 0 的 retained 訊息, 所以在 broker 端看 retain flag
		final BlockingQueue<Boolean> retainFlags = new LinkedBlockingQueue<Boolean>();
		broker.addInterceptHandler(new AbstractInterceptHandler() {
			public String getID() {
				return "retain_flags";
			}

			public void onSessionLoopError(Throwable error) {
			}

			public void onPublish(InterceptPublishMessage message) {
				// The topic check stops other publishes on this broker from adding flags. The
				// topic is the three sendMapMessage arguments joined by '|'.
				if (message.getTopicName().equals("op|key|stock"))
					retainFlags.add(message.isRetainFlag());
			}
		});
		BlockingQueue<MqttMessage> received = subscribe(port, "op|key|stock");
		new Sender("127.0.0.1", port).sendMapMessage("op", "key", "stock", "price=12.5;vol=300");
		assertEquals("price=12.5;vol=300", new String(next(received).getPayload()));
		assertEquals(Boolean.TRUE, retainFlags.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void socketSenderPublishesShortAndLongMessages() throws Exception {
		char[] longMessage = new char[300];
		Arrays.fill(longMessage, 'x');
		// 300 bytes push the MQTT remaining length past 127, so the long message needs a two-byte
		// length field while "hi" needs one.
		String[] messages = { "hi", new String(longMessage) };
		// broker 還沒啟動時排入 queue 的訊息, 要等 publisher 連上後送出, 不可被丟掉
		int latePort = freePort();
		SocketSender sender = new SocketSender("127.0.0.1", latePort);
		sender.send(messages[0], "socket/short");
		sender.send(messages[1], "socket/long");
		Thread.sleep(500); // broker 半秒後才啟動, publisher 在 3 秒後才重連
		Server late = startBroker(latePort);
		try {
			// Subscribing as soon as the late broker is up, before the publisher reconnects, means
			// the queued messages find listeners when they are sent.
			BlockingQueue<MqttMessage> shortReceived = subscribe(latePort, "socket/short"), longReceived = subscribe(latePort, "socket/long");
			assertArrayEquals(messages[0].getBytes(), next(shortReceived).getPayload());
			assertArrayEquals(messages[1].getBytes(), next(longReceived).getPayload());
		} finally {
			// Stopping in finally frees the port and broker threads even when an assertion fails.
			late.stopServer();
		}
	}
}
