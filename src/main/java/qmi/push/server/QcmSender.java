/*
 * Publishes text messages to an MQTT broker through a queue. The constructor connects once, starts
 * a timer that retries the connection whenever the client is disconnected, and starts a background
 * thread that publishes queued messages. send wraps the text in a JSON envelope and queues one
 * entry per topic. The queue is the only state shared between callers and the publishing thread.
 */
package qmi.push.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class QcmSender {
	private MqttClient mqttClient;
	/**
	 * Bounded at 5,000,000 entries; put in send blocks the caller once it is full.
	 */
	private BlockingQueue<MessageObj> messageQueue = new ArrayBlockingQueue<MessageObj>(5000000);
	
	public QcmSender(String address, int port) {
		MemoryPersistence persistence = new MemoryPersistence();
		try {
			// A random UUID in the client id keeps each instance distinct on the broker; if this
			// constructor throws, mqttClient stays null and neither the timer nor the send thread
			// ever publishes.
			mqttClient = new MqttClient("tcp://" + address + ":"+ port, "qcm_sender_" +
					UUID.randomUUID().toString(), persistence);
			final MqttConnectOptions connOpts = new MqttConnectOptions();
			connOpts.setCleanSession(true);
			mqttClient.connect(connOpts);
			System.out.println("mqtt publisher connected");
		} catch (MqttException e) {
			e.printStackTrace();
		}
		
		//檢查 mqtt 連線的 TimerTask
		Timer timer = new Timer();
		// First check runs at once (delay 0), then every 10,000 ms.
		timer.schedule(new CheckTask(), 0, 10000);
		
		//送資料到 mqtt 的 Thread
		Thread sendTask = new Thread(new Runnable() {
			public void run() {
				while(true) {
					// While disconnected, nothing is drained, so messages wait in the queue until
					// reconnection.
					if(messageQueue.size() > 0 && mqttClient != null && mqttClient.isConnected()) {
						ArrayList<MessageObj> list = new ArrayList<MessageObj>();
						// drainTo moves every entry queued at this moment in one step, so a batch
						// is published without holding the queue.
						messageQueue.drainTo(list);
						
						for(MessageObj o : list) {
							try {
								// QoS 0, not retained; a failed publish is printed and that
								// message is not retried.
								mqttClient.publish(o.topic, o.message.getBytes("utf-8"), 0, false);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					try {
						Thread.sleep(50);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		sendTask.start();
	}
	
	public void send(String message, String topic) throws Exception {
		send(message, new String[] {topic});
	}
	
	public void send(String message, String[] topics) throws Exception {
		// The JSON is built once, so every topic in one call gets the same guid.
		String json = generateJsonMessage(message);
		for(String topic : topics) {
			MessageObj o = new MessageObj();
			o.topic = topic;
			o.message = json;
			messageQueue.put(o);
		}
	}
	
	private static String generateJsonMessage(String message) {
		Map<String, Object> map = new HashMap<>();
		map.put("guid", UUID.randomUUID().toString());
		map.put("message", message);
		// -1 is sent as the expire_time value for every message.
		map.put("expire_time", -1);
		return new JSONObject(map).toString();
	}
	
	public class CheckTask extends TimerTask{
		public void run() {
			if(mqttClient != null && !mqttClient.isConnected()) {
				System.out.println("start reconnected");
				final MqttConnectOptions connOpts = new MqttConnectOptions();
				connOpts.setCleanSession(true);
				try {
					mqttClient.connect(connOpts);
					System.out.println("mqtt publisher reconnected");
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	private class MessageObj{
		public String topic;
		public String message;
	}
}
