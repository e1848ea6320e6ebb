/*
 * Publishes MQTT messages from a bounded in-memory queue. Each queued entry is one byte array
 * holding the topic length, the topic bytes and the message bytes. The send methods encode entries
 * and put them on the queue. A single background thread drains the queue every 11 ms, decodes each
 * entry and publishes it as a retained QoS 0 message. A timer checks the connection every 5
 * seconds and reconnects through connect, which logs failures instead of throwing.
 */
package qmi.push.server;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import qmi.push.server.util.Constant;
import qmi.push.server.util.Logger;
import qmi.push.server.util.LoggerUtil;

public class Sender {
  private BlockingQueue<byte[]> messageQueue;
  private MemoryPersistence persistence = new MemoryPersistence();
  private String address;
  private int port;
  private static final int DEFAULT_QUEUE_MAX = 300000;
  
  
  private int maxQueueSize = DEFAULT_QUEUE_MAX;
  private MqttClient mqttClient;
  private Logger m_logger;
  public Sender(String address, int port) {
	  this(address, port, DEFAULT_QUEUE_MAX);
  }

  public Sender(String address, int port, int queueMax) {
    // The capacity is fixed here; send uses the same value for its 95% overflow threshold.
    maxQueueSize = queueMax;
    messageQueue = new ArrayBlockingQueue<byte[]>(maxQueueSize);
    this.address = address;
    this.port = port;
    m_logger = LoggerUtil.getLogger(this.getClass());
    LoggerUtil.initLoggerStore();
    m_logger.info("DS2 Sender Version: " + Constant.VERSION + " Sender Start Init [" + address + ":"+ port + "]");
    
    try {
      mqttClient =
          new MqttClient("tcp://" + address + ":" + port, "PushClient_" +
              UUID.randomUUID().toString().substring(0, 4), persistence);
      
      connect(mqttClient);
      
    } catch (MqttException e) {
      e.printStackTrace();
    }

    Timer timer = new Timer();
    // First check after 2,000 ms, then every 5,000 ms.
    timer.schedule(new CheckTask(), 2000, 5000);

    // start sender thread

    for (int i = 0; i < 1; i++) {
      Thread sendTask = new Thread(new Runnable() {
  
        public void run() {
          while (true) {
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            messageQueue.drainTo(list);
            
            
            
            // Entries drained while disconnected are discarded rather than put back, so messages
            // sent during an outage are lost.
            if (mqttClient == null || !mqttClient.isConnected()) {
              list.clear();
            }
  
            
            for (byte[] queuedBody : list) {
              try {
                if (null != queuedBody && queuedBody.length > 0) {
                  // Entry layout example: topic "a|b" (3 bytes) and message "hello" (5 bytes) give
                  // a 9-byte entry; byte 0 is 3, bytes 1..3 are the topic and the remaining 9-1-3
                  // = 5 bytes are the message.
                  byte topicLength = queuedBody[0];
                  byte[] topicByte = new byte[topicLength];
                  byte[] messageByte = new byte[queuedBody.length -1 - topicLength];
                  System.arraycopy(queuedBody, 1, topicByte, 0, topicLength);
                  System.arraycopy(queuedBody, 1 + topicLength, messageByte, 0, queuedBody.length - 1 - topicLength);
                  String topic = new String(topicByte);
                  // Messages are published as retained, so the broker keeps the last one per
                  // topic.
                  if(mqttClient != null && mqttClient.isConnected())
                    mqttClient.publish(topic, messageByte, 0, true);
                }
                
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            try {
              // The 11 ms pause keeps the loop from spinning when the queue is empty.
              Thread.sleep(11);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
  
      });
      sendTask.start();
    }

  }
  
  public void setQueueSize(int size) {
    // The sender thread reads the field on each pass and picks up the new queue; entries still in
    // the old queue are not carried over.
    messageQueue = new ArrayBlockingQueue<byte[]>(size);
    maxQueueSize = size;
  }

  public void send(String message, String topic) throws Exception {
    send(message, new String[] {topic});
  }
  
  public void send(String[] messages, String topic) throws Exception {
    for(String message : messages) {
      send(message, new String[] {topic});
    }
  }
  
  public void sendMapMessage(String operation, String key, String stock, String message) throws Exception {
    // Example: operation "add", key "k1" and stock "2330" produce the topic "add|k1|2330".
    String topic = operation + "|" + key + "|" + stock;
    send(message, topic);
  }

  
  public void send(String message, String[] topics) throws Exception {
    // With the default 300,000 capacity, more than 285,000 queued entries clears the whole queue,
    // and the messages of this call are not queued either.
    if(messageQueue.size() > maxQueueSize * 0.95) {
      m_logger.info("warning!! queue is full!");
      messageQueue.clear();
    } else {
      for (String topic : topics) {
        byte[] topicByte = topic.getBytes();
        byte[] messageByte = message.getBytes();
        byte[] queueBody = new byte[1 + topicByte.length + messageByte.length];
        // The topic length is stored in a single byte, and the decoder in the sender thread reads
        // it back from that byte.
        queueBody[0] = (byte) topicByte.length;   //set topic size
        System.arraycopy(topicByte, 0, queueBody, 1, topicByte.length);   // copy topic bytes to queue bytes
        System.arraycopy(messageByte, 0, queueBody, topicByte.length + 1, messageByte.length);   // copy message bytes to queue bytes
        
          // put blocks if the queue is full; the 95% check above normally clears it first.
          messageQueue.put(queueBody);
        
      }
    }
    
  }

  /**
   * Failures are logged, not thrown, so both the constructor and CheckTask carry on; CheckTask
   * retries on its next run.
   */
  private void connect(MqttClient mqttClient) {

    final MqttConnectOptions connOpts = new MqttConnectOptions();
    connOpts.setCleanSession(true);
    try {
      m_logger.info("DS2 Sender " +"[" + mqttClient.getClientId()
          + "] connecting.... [" + address + ":" + port + "]");
      mqttClient.connect(connOpts);
      m_logger.info("DS2 Sender " +"[" + mqttClient.getClientId()
      + "] connected success [" + address + ":" + port + "]");
    } catch (MqttException e) {
      m_logger.info("can't connect to DS2 server -> [" + address + ":" + port + "]");
    }
  }

  public class CheckTask extends TimerTask {
    public void run() {
      // mqttClient is null only when the client could not be created in the constructor; then no
      // check is done.
      if (null != mqttClient) {
        if (!mqttClient.isConnected()) {
          m_logger.infoCheck("DS2 Sender " +"[" + mqttClient.getClientId()
              + "] lost connection [" + address + ":" + port + "]");
          try {
            m_logger.info("DS2 Sender " +"[" + mqttClient.getClientId()
            + "] lost connection, start reconnect  [" + address + ":" + port + "]");
            connect(mqttClient);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          m_logger.infoCheck("DS2 Sender " +"[" + mqttClient.getClientId()
          + "] is connecting [" + address + ":" + port + "]");
        }
      }
    }
  }
}
