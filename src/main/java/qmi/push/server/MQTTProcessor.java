/*
 * Builds whole MQTT 3.1.1 packets as byte arrays. Each method writes the fixed-header byte with
 * the packet type in the high nibble, then the remaining length from encodeMBI, then the variable
 * header and payload. The methods share no state.
 */
package qmi.push.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

import qmi.push.server.util.AbstractMessage;

/**
 * 組出整個 MQTT 3.1.1 封包的 bytes, 給 SocketPublisher 直接寫到 socket
 */
public class MQTTProcessor {

	public static byte[] getEncodeConnect(String clientId) {
		byte[] id = clientId.getBytes(StandardCharsets.UTF_8);
		// protocol name "MQTT", level 4, clean session, keep alive 60s, client id
		byte[] header = { 0, 4, 'M', 'Q', 'T', 'T', 4, 0x02, 0, 60, (byte) (id.length >> 8), (byte) id.length };
		// The remaining length covers the 12 header bytes plus the id. For id "abc" that is 15,
		// which encodeMBI fits in one byte.
		byte[] remLen = MqttWireMessage.encodeMBI(header.length + id.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(AbstractMessage.CONNECT << 4);
		out.write(remLen, 0, remLen.length);
		out.write(header, 0, header.length);
		out.write(id, 0, id.length);
		return out.toByteArray();
	}

	public static byte[] getEncodePublish(String topic, byte[] payload) {
		byte[] topicByte = topic.getBytes(StandardCharsets.UTF_8);
		// The 2 counts the topic-length prefix. A 3-byte topic with a 300-byte payload gives 305,
		// which encodeMBI spreads over two bytes.
		byte[] remLen = MqttWireMessage.encodeMBI(2 + topicByte.length + payload.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// QoS 0 沒有 packet id, retain 跟 Sender 一樣
		out.write(AbstractMessage.PUBLISH << 4 | AbstractMessage.QOSType.MOST_ONE.byteValue() << 1 | 1);
		out.write(remLen, 0, remLen.length);
		// write(int) keeps only the low 8 bits, so these two calls emit the length's high byte and
		// then its low byte.
		out.write(topicByte.length >> 8);
		out.write(topicByte.length);
		out.write(topicByte, 0, topicByte.length);
		out.write(payload, 0, payload.length);
		return out.toByteArray();
	}

	public static byte[] getEncodePingReq() {
		return new byte[] { (byte) (AbstractMessage.PINGREQ << 4), 0 };
	}
}
