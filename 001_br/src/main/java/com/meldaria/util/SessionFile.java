/*
 * Extends commons-fileupload's DiskFileItem so that content built by the application, or taken
 * from an existing file, can be held as an upload item stored under the viewer temp directory. The
 * static factories create an empty item and then write into it through getOutputStream. The
 * buildTempFile helpers give uniquely named paths in that same directory. canSendViaEmail is a
 * plain flag carried with the item.
 */
package com.meldaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;

public class SessionFile extends DiskFileItem implements Serializable {

	private final static String VIEWER_FILE_DIR_NAME = "viewerfile";
	/**
	 * Size threshold handed to DiskFileItem: content up to 10240 bytes stays in memory, and larger
	 * content is written to a file in the repository directory.
	 */
	private final static int MAX_FILE_SIZE = 10240;
	
	private boolean canSendViaEmail;

	public interface MimeType {
		public final static String PDF = "application/pdf";
		public final static String JRXML = "application/jrxml";
		public final static String TXT = "text/plain";
		public final static String BIN = "application/octet-stream";
		public final static String ZIP = "application/zip";
	}
	
	private SessionFile(String fieldName, String contentType, boolean isFormField, String fileName, int sizeThreshold, File repository) throws IOException {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
	}
	
	public void setCanSendViaEmail(boolean canSend) throws Exception{
		this.canSendViaEmail = canSend;
	}
	
	public boolean isCanSendViaEmail(){
		return this.canSendViaEmail;
	}

	/**
	 * A null bytes array yields an empty item; this is how SessionFileItemFactory creates its
	 * items.
	 */
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] bytes) throws IOException {
		SessionFile file = new SessionFile(null, contentType, false, fileName, MAX_FILE_SIZE, getTempViewerFileDir());

		if (bytes != null) {
			OutputStream output = null;
			try {
				output = file.getOutputStream();
				output.write(bytes);
				output.flush();
			} finally {
				if (output != null) {
					output.close();
				}
			}
		}

		return file;
	}

	/**
	 * Moves rather than copies: the source file is deleted in the finally block, so it is removed
	 * even when the copy throws.
	 */
	public static SessionFile createSessionFile(String fileName, String contentType, File file) throws IOException {

		SessionFile sessionFile = new SessionFile(null, contentType, false, fileName, MAX_FILE_SIZE, getTempViewerFileDir());

		if (file != null) {
			InputStream input = new FileInputStream(file);
			OutputStream output = null;
			try {
				output = sessionFile.getOutputStream();
				IOUtils.copy(input, output);
			} finally {

				if (output != null) {
					output.close();
				}

				if (input != null) {
					input.close();
				}

				if (file.exists()) {
					file.delete();
				}
			}
		}

		return sessionFile;

	}

	public static File buildTempFile(byte[] content, String extension) throws Exception{
		File f = buildTempFile(extension);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			IOUtils.write(content, fos);
			fos.flush();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

		return f;
	}

	public static File buildTempFile() throws Exception{
		return buildTempFile(null);
	}

	/**
	 * Only builds the path and does not create the file. The name comes from
	 * UIDGenerator.getNextID: "pdf" gives "<id>.pdf", and a null extension leaves the bare id.
	 */
	public static File buildTempFile(String extension) throws Exception{
		File dir = getTempViewerFileDir();
		String fileName = UIDGenerator.getNextID();
		if (extension != null) {
			fileName += "." + extension;
		}
		return new File(dir.getCanonicalPath(), fileName);
	}

	public static File getTempViewerFileDir() {
		// If the property is unset, the string concatenation yields the relative path
		// "null/viewerfile". mkdir creates only the last directory level.
		String jbossTempDir = System.getProperty("jboss.server.temp.dir");
		File tempFolder = new File(jbossTempDir + File.separator + VIEWER_FILE_DIR_NAME);
		
		if (!tempFolder.exists()) {
			tempFolder.mkdir();
		}

		return tempFolder;
	}
}
