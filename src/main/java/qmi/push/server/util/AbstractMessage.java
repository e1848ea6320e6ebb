/*
 * Describes the common header of a push message: a type byte from the constants below, a duplicate
 * flag, a QoS level, a retain flag and a remaining length. Subclasses inherit these protected
 * fields, which are set through the paired accessors, and QOSType converts QoS levels to and from
 * their byte codes.
 */
package qmi.push.server.util;

public abstract class AbstractMessage {
	public static final byte
		CONNECT = 1,
		CONNACK = 2,
		PUBLISH = 3,
		PUBACK = 4,
		PUBREC = 5,
		PUBREL = 6,
		PUBCOMP = 7,
		SUBSCRIBE = 8,
		SUBACK = 9,
		UNSUBSCRIBE = 10,
		UNSUBACK = 11,
		PINGREQ = 12,
		PINGRESP = 13,
		DISCONNECT = 14;
	
	/**
	 * RESERVED has no byte code: valueOf never returns it and byteValue throws for it, so it
	 * cannot round-trip.
	 */
	public enum QOSType {
		MOST_ONE, 
		LEAST_ONE, 
		EXACTLY_ONCE, 
		RESERVED,
		FAILURE;
		
		public static QOSType valueOf(byte b) {
			switch(b) {
			case 0:
				return MOST_ONE;
			case 1:
				return LEAST_ONE;
			case 2:
				return EXACTLY_ONCE;
			// The cast makes 0x80 the signed byte -128, so a raw byte 0x80 read as a QoS code maps
			// to FAILURE.
			case (byte) 0x80:
				return FAILURE;
			default:
				throw new IllegalArgumentException("Invalid QOS Type. "
						+ "Expected either 0, 1, 2, or 0x80. Given: " + b);
			}
		}
		
		public byte byteValue() {
			switch(this) {
			case MOST_ONE:
				return 0;
			case LEAST_ONE:
				return 1;
			case EXACTLY_ONCE:
				return 2;
			case FAILURE:
				return (byte) 0x80;
			default:
				throw new IllegalArgumentException("Cannot give byteValue of QOSType: " + this.name());
			}
		}
		
		/**
		 * Yields, for example, "1 - LEAST_ONE" for LEAST_ONE, and it throws for RESERVED because
		 * byteValue does.
		 */
		public static String formatQoS(QOSType qos) {
			return String.format("%d - %s", qos.byteValue(), qos.name());
		}
	}
	
	protected byte m_messageType;
	
	protected boolean m_dupFlag;
	
	protected QOSType m_qos;
	
	protected boolean m_retainFlag;
	
	protected int m_remainingLength;

	public byte getMessageType() {
		return m_messageType;
	}

	public void setMessageType(byte messageType) {
		this.m_messageType = messageType;
	}
	
	public boolean isDupFlag() {
		return m_dupFlag;
	}

	public void setDupFlag(boolean dupFlag) {
		this.m_dupFlag = dupFlag;
	}

	public QOSType getQos() {
		return m_qos;
	}

	public void setQos(QOSType m_qos) {
		this.m_qos = m_qos;
	}

	public boolean isRetainFlag() {
		return m_retainFlag;
	}

	public void setRetainFlag(boolean retainFlag) {
		this.m_retainFlag = retainFlag;
	}

	public int getRemainingLength() {
		return m_remainingLength;
	}

	public void setRemainingLength(int remainingLength) {
		this.m_remainingLength = remainingLength;
	}
}
