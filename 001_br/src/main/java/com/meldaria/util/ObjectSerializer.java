/*
 * Converts objects to and from Java serialization bytes, wrapping them in Base64 text through
 * Base64Impl for the string forms, and deep-copies objects by a serialize-then-read round trip.
 * The static and instance serialize methods produce the same encoding, so text from either can be
 * read by any of the deserialize methods. The class-loader variant only changes where classes are
 * looked up.
 */
package com.meldaria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * <p> Classe para serializar e deserializar objetos em formato Base64.</p>
 * 
 */
public class ObjectSerializer {

	/**
	 * <p> Clona um objeto qualquer transformado em um fluxo de dados.</p>
	 * 
	 */
	public static Object cloneObject(Object o) throws Exception {
		// The subclass lets the copy be read straight from the internal buffer, avoiding the extra
		// array that toByteArray would create.
		OpenedByteArrayOutputStream out = new OpenedByteArrayOutputStream(512);
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(o);
		oout.flush();
		// Flushing and closing push all buffered serialization data into the byte buffer before an
		// input stream is built over it.
		oout.close();		
		ObjectInputStream oin = new ObjectInputStream(out.buildInputStream());
		return oin.readObject();
	}

	/**
	 * <p> Recupera o objeto serializado em um fluxo de dados.</p>
	 *
	 */
	public static Object deSerializeObject(String toDeSerialize)
			throws Exception {
		byte[] decodedBytes = Base64Impl.decode(toDeSerialize);
		Object result = null;
		// A null or empty decoding returns null instead of letting ObjectInputStream fail on a
		// missing stream header.
		if ((decodedBytes != null) && (decodedBytes.length > 0)) {
			ByteArrayInputStream in = new ByteArrayInputStream(decodedBytes);
			ObjectInputStream oin = new ObjectInputStream(in);
			result = oin.readObject();
		}
		return result;
	}

	/** Desserializa utilizando o classloader que voce quer que seja utilizado
	 */
	public static Object deSerializeObject(String toDeSerialize,
			final ClassLoader sClassLoader) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(Base64Impl
				.decode(toDeSerialize));
		ObjectInputStream oin = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Passing false resolves each class through sClassLoader without running its
				// static initializer at lookup time.
				return Class.forName(desc.getName(), false, sClassLoader);
			}
		};
		return oin.readObject();
	}

	/** Serializa o objeto em um Array de bytes
	 */
	public static byte[] getByteArray(Object obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
		// content afterwards.
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * <p> Método utilitário apenas para teste.</p>
	 *
	 */
	public static void main(String[] args) {
		try {
			Object o = deSerializeObject("");
			System.out.println(o);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}

	/**
	 * <p> Serializa um objeto qualquer.</p>
	 * 
	 */
    public static String serializeObject(Object toSerialize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(toSerialize);
		oout.flush();
		oout.close();
		return Base64Impl.encode(out.toByteArray());
	}

	public Object deSerialize(String toDeSerialize) throws Exception {
		// Unlike the static deSerializeObject, empty input is not turned into null here and fails
		// in the ObjectInputStream constructor.
		ByteArrayInputStream in = new ByteArrayInputStream(Base64Impl.decode(toDeSerialize));
		ObjectInputStream oin = new ObjectInputStream(in);
		return oin.readObject();
	}

	public String serialize(Object toSerialize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(toSerialize);
		oout.flush();
		oout.close();
		return Base64Impl.encode(out.toByteArray());
	}
	
	private static class OpenedByteArrayOutputStream extends ByteArrayOutputStream {
		public OpenedByteArrayOutputStream(int size) {
			super(size);
		}
		
		public ByteArrayInputStream buildInputStream() {
			// Shares buf instead of copying it, limited to count bytes; writing to this stream
			// after building the input stream would change what is read.
			return new ByteArrayInputStream(this.buf, 0, this.count);
		}
		
	}
}
