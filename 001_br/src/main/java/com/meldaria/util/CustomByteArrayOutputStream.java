package com.meldaria.util;

import java.io.ByteArrayOutputStream;

/** A ByteArrayOutputStream whose buffer is read without a copy; only the first size() bytes count. */
public class CustomByteArrayOutputStream extends ByteArrayOutputStream {
	public CustomByteArrayOutputStream() {
		super();
	}

	public CustomByteArrayOutputStream(int size) {
		super(size);
	}

	public byte[] getInternalBuffer() {
		return buf;
	}
}
