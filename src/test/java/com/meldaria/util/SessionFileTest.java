package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionFileTest {

	@Test
	void uploadsBecomeSessionFilesInTheViewerFolder(@TempDir File dir) throws Exception {
		System.setProperty("jboss.server.temp.dir", dir.getPath());
		SessionFile f = SessionFile.createSessionFile("r.pdf", SessionFile.MimeType.PDF, "%PDF".getBytes());
		assertEquals("%PDF", f.getString());
		assertEquals("r.pdf", f.getName());
		File temp = SessionFile.buildTempFile("abc".getBytes(), "txt");
		assertEquals(new File(dir, "viewerfile").getCanonicalFile(), temp.getParentFile().getCanonicalFile());
		assertTrue(temp.getName().endsWith(".txt") && temp.length() == 3);

		String body = "--B\r\nContent-Disposition: form-data; name=\"nome\"\r\n\r\nana\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"arq\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nxyz\r\n--B--\r\n";
		List<FileItem> items = new FileUpload(new SessionFileItemFactory()).parseRequest(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return "multipart/form-data; boundary=B";
			}

			public int getContentLength() {
				return body.length();
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(body.getBytes());
			}
		});
		assertEquals("nome", items.get(0).getFieldName());
		assertTrue(items.get(0).isFormField());
		assertEquals("ana", items.get(0).getString());
		assertEquals("arq", items.get(1).getFieldName());
		assertEquals("a.txt", items.get(1).getName());
		assertEquals("xyz", items.get(1).getString());
	}
}
