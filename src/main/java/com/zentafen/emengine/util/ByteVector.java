/*
 * Wraps a ByteBuffer that bytes are appended to, and copies out only the bytes written so far.
 */
package com.zentafen.emengine.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 指令数据体的字节容器，array()只返回已放入的字节。
 */
public class ByteVector {
	private ByteBuffer buffer;

	public ByteVector(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public void put(byte b) {
		buffer.put(b);
	}

	public void put(byte[] bytes) {
		buffer.put(bytes);
	}

	public byte[] array() {
		// The position counts the bytes put, so after three puts into a 16-byte buffer this
		// returns 3 bytes.
		return Arrays.copyOf(buffer.array(), buffer.position());
	}
}
