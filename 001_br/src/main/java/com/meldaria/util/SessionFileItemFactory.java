/*
 * Makes the upload parser produce SessionFile items in the viewer temp directory. Field name and
 * form-field flag are set after creation, because createSessionFile passes null and false. An
 * IOException is printed and null is returned.
 */
package com.meldaria.util;

import java.io.IOException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class SessionFileItemFactory extends DiskFileItemFactory {
	

	@Override
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		FileItem item = null;
		
		try {
			byte[] bytes = null;
			item = SessionFile.createSessionFile(fileName, contentType, bytes);
			item.setFieldName(fieldName);
			item.setFormField(isFormField);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return item;
	}

}
