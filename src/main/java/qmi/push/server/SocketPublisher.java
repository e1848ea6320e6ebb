/*
 * Speaks MQTT over a raw TCP socket. The constructor schedules a PINGREQ every 20 seconds and then
 * blocks in doConnect until a socket connects. Each successful connect sends CONNECT and starts a
 * thread that reads incoming packets, marks the session ready on CONNACK and discards every packet
 * body. publish writes an encoded PUBLISH. If a publish or ping write fails, both flags are reset
 * and doConnect runs again on the failing thread. isConnected needs both the socket to be up and a
 * CONNACK to have arrived.
 */
package qmi.push.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

import qmi.push.server.util.Logger;

public class SocketPublisher {

	private volatile boolean running = false; // 在網路連線開始到結束，為true
	private boolean isConnectFinish = false; // 收到 ConnectAck 後，為true
	private int timeout = 2000; // 逾時時間
	private Socket socket;
	private DataOutputStream output = null;
	private DataInputStream input = null;
	private String publishId;
	private String address;
	private int port;
	
	private Logger logger = new Logger(SocketPublisher.class);

	public SocketPublisher(String address , int port) {
		this.address = address ;
		this.port = port ;
		
		// 定時送 ping 的 Timer
		Timer timer = new Timer();
		// Pings start 10,000 ms after construction and repeat every 20,000 ms.
		timer.schedule(new PingTask(), 10000, 20000);
		
		String s = UUID.randomUUID().toString().substring(0, 6);
		publishId = "socket_sender_" + s;
		
		// Blocks the caller until a TCP connection succeeds, retrying every 3 seconds.
		doConnect();
	}

	public void publish(String topic, byte[] payload) {
		byte[] b = MQTTProcessor.getEncodePublish(topic, payload);
		try {
			// A failed write reconnects inside this call, so the calling thread can block until
			// the broker is reachable again; the payload is not resent.
			output.write(b);
		} catch (IOException e1) {
			running = false;
			isConnectFinish = false;
			logger.error(publishId + " Can't Publish, Lost Connection", e1);
			doConnect();
		}
	}

	private void startReceiveData() {
		while (running) {
			if (input != null) {
				try {
					// Reading only when bytes are waiting lets the loop test running again between
					// packets instead of blocking inside readByte.
					if (input.available() > 0) {
						ByteArrayOutputStream header = new ByteArrayOutputStream();
						byte first = input.readByte();
						// The packet type is the high nibble of the first byte; for example, 0x20
						// yields type 2.
						byte type = (byte) (first >>> 4 & 0x0F);

						if (type == MqttWireMessage.MESSAGE_TYPE_CONNACK) {
							isConnectFinish = true;
							logger.info(publishId + " Received ConnectAck");
						}
						// The remaining length is read as an MQTT variable-length integer and
						// re-encoded only to learn the header size.
						long remLen = MqttWireMessage.readMBI(input).getValue();
						header.write(first);
						header.write(MqttWireMessage.encodeMBI(remLen));

						// read and discard the rest of the packet
						byte[] packet = new byte[(int) (header.size() + remLen)];
						// Example: a CONNACK with remaining length 2 has a 2-byte header, so
						// packet is 4 bytes and 2 bytes are read in at offset 2.
						readFully(packet, header.size(), packet.length - header.size());

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void doConnect() {
		// Loops until one connect attempt succeeds; each IOException resets the flags and waits
		// 3,000 ms.
		while (!running) { // 斷線，再次重連
			try {
				logger.info(publishId + " Start Connect <" + address + ":" + port + ">");
				SocketAddress socketAddress = new InetSocketAddress(address, port);
				if (socket != null)
					socket.close(); // 關閉舊的連線
				socket = new Socket();
				socket.connect(socketAddress, timeout);
				logger.info(publishId + " Connect To <" + address + ":" + port + "> Success");
				// running is set before CONNECT is written, while isConnectFinish stays false
				// until the receive thread sees CONNACK.
				running = true;
				output = new DataOutputStream(socket.getOutputStream());
				input = new DataInputStream(socket.getInputStream());
				
				byte[] bytes = MQTTProcessor.getEncodeConnect(publishId);
				
				try {
					output.write(bytes);
				} catch (IOException e) {
					e.printStackTrace();
				}

				Thread receiveTask = new Thread(new Runnable() {

					public void run() {
						startReceiveData();
					}
				});
				receiveTask.start();
			} catch (IOException e) {
				running = false;
				isConnectFinish = false;
				logger.error(publishId + " Connection Fail <" + address + ":" + port + ">", e);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public boolean isConnected() {
		if (running && isConnectFinish) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getId() {
		return this.publishId ;
	}
	
	private void readFully(byte[] b, int off, int len) throws IOException
	{
		if (len<0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		while (n<len)
		{
			// read can return fewer bytes than asked, so the loop keeps reading until len bytes
			// arrive; -1 means the stream ended.
			int count = input.read(b, off + n, len - n);
			if (count<0)
				throw new EOFException();
			n += count;
		}
	}
	
	public class CheckTask extends TimerTask {
		public void run() {

		}
	}
	
	public class PingTask extends TimerTask {
		public void run() {
			byte[] ping = MQTTProcessor.getEncodePingReq();
			// The PINGREQ is skipped while no connection is up.
			if (running) {
				try {
					output.write(ping);
				} catch ( IOException e) {
					logger.error(publishId + " Send Ping Fail, Lost Connection <" + address + ":" + port + ">", e);
					running = false;
					isConnectFinish = false;
					// The reconnect runs on the timer thread, so later pings wait until it
					// succeeds.
					doConnect();
				}
			}
		}
	}
}
