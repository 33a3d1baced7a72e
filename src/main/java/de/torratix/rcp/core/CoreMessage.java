package de.torratix.rcp.core;

/**
 * Message sent over the MessageDispatcher: a code (0 settings changed, 1 mains/bootloader,
 * 2 input changed, 4 user settings, 16 error, 32 connection error, 64 progress, 128 status,
 * 255 unknown device command, 256 scanning, 512 device list ready, 1024 renderer lost,
 * 2048 info, 536870912 switch to UDN) and an optional payload (a String or a Boolean).
 */
public class CoreMessage {
	private int code;
	private Object payload;

	public CoreMessage(int code) {
		this.code = code;
	}

	public CoreMessage(int code, Object payload) {
		this.code = code;
		this.payload = payload;
	}

	public final int getCode() {
		return code;
	}

	public final Object getPayload() {
		return payload;
	}

	public final void setPayload(Object payload) {
		this.payload = payload;
	}
}
