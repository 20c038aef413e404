package com.meldaria.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class DiskListTest {

	private static final DiskList.ObjectIO TEXT = new DiskList.ObjectIO() {
		public void writeObject(DataOutputStream output, Object obj) throws Exception {
			output.writeUTF((String) obj);
		}

		public Object readObject(DataInputStream input) throws Exception {
			return input.readUTF();
		}

		public Object[] getPKsList(Object obj) {
			return new Object[] { obj };
		}
	};

	@Test
	void rowsLiveOnDiskBehindAWindowAndSort() {
		DiskList list = new DiskList(TEXT, 4, 64);
		for (int i = 0; i < 20; i++)
			list.add("row" + (char) ('a' + (i * 7) % 20));
		assertEquals("rowa", list.get(0));
		assertEquals("rowh", list.get(1));
		assertEquals("rown", list.get(19));
		list.sortByPKs((a, b) -> ((String) ((Object[]) a)[0]).compareTo((String) ((Object[]) b)[0]));
		assertEquals("rowa", list.get(0));
		assertEquals("rowb", list.get(1));
		list.sort((a, b) -> ((String) b).compareTo((String) a));
		assertEquals("rowt", list.get(0));
		list.set(0, "a longer row than before");
		assertEquals("a longer row than before", list.get(0));
		assertEquals("rows", list.remove(1));
		assertEquals(19, list.size());
		list.close();
		assertEquals(0, list.size());
		assertThrows(IllegalArgumentException.class, () -> new DiskList(TEXT, 1, 0));
	}

	@Test
	void windowMovesBackAndStartsAfreshAfterClose() {
		DiskList list = new DiskList(TEXT, 10, 64);
		for (int i = 0; i < 20; i++)
			list.add("r" + i);
		list.get(8);
		list.get(2);
		assertEquals("r6", list.get(6));
		list.close();
		list.add("new");
		assertEquals("new", list.get(0));
	}
}
