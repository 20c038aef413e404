package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

	private static Map<String, String> unzip(InputStream in) throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream zin = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				byte[] buf = new byte[100];
				int n = Math.max(zin.read(buf), 0);
				entries.put(e.getName(), new String(buf, 0, n, "UTF-8"));
			}
		}
		return entries;
	}

	@Test
	void entriesFromMemoryAndFromADirectory(@TempDir File dir) throws Exception {
		Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
		map.put("a.txt", "A".getBytes());
		map.put("d/b.txt", "B".getBytes());
		assertEquals("{a.txt=A, d/b.txt=B}", unzip(new ByteArrayInputStream(ZipUtils.zip(map))).toString());

		File root = new File(dir, "root");
		new File(root, "sub").mkdirs();
		Files.write(new File(root, "sub/c.txt").toPath(), "C".getBytes());
		File zip = new File(dir, "out.zip");
		ZipUtils.zipDirectory(root, zip.getPath(), true);
		assertEquals("{root/sub/c.txt=C}", unzip(new FileInputStream(zip)).toString());
	}

	@Test
	void namesAndPathsOfEntries() {
		assertEquals("c.txt", ZipUtils.getFileNameFromZip(new ZipEntry("root/sub/c.txt")));
		assertEquals("sub", ZipUtils.getFileNameFromZip(new ZipEntry("root/sub/")));
		assertEquals("root/sub/", ZipUtils.getRelativePathFromZip(new ZipEntry("root/sub/c.txt")));
		assertEquals("/", ZipUtils.getRelativePathFromZip(new ZipEntry("c.txt")));
		assertEquals("docs/", ZipUtils.getRelativePathFromZip(new ZipEntry("docs/rel(1).txt")));
		assertEquals("dados/", ZipUtils.getRelativePathFromZip(new ZipEntry("dados/dados")));
	}
}
