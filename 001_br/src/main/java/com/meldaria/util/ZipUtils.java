/*
 * Builds ZIP archives in memory from a name-to-bytes map, a single entry or a ZipEntryInfo
 * collection, and on disk from a directory tree. The putZipEntry overloads append files or streams
 * to a caller's ZipOutputStream and recurse through directories. Every in-memory builder writes
 * its entries and closes the ZipOutputStream before reading the byte array, so the archive's
 * trailing directory is included. Two helpers split an entry name into its last path segment and
 * the path before it.
 */
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 
 * ZipUtils 클래스.
 *
 */
public class ZipUtils {
    /** 버퍼 사이즈. */
    private static final int BUFF_SIZE = 1024;

    public static void main(String[] args) throws Exception {
    }

    /**
     * 여러 엔트리로 이루어진 ZIP 바이트배열을 반환한다. 
     * 
     * @param entriesNamesAndContents
     * @return
     * @throws Exception
     */
    public static byte[] zip(Map<String, byte[]> entriesNamesAndContents) throws Exception {

        // BUFF_SIZE is only the starting capacity; the byte array grows as needed.
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
        ZipOutputStream zos = new ZipOutputStream(byteArray);

        // Entries follow the map's iteration order; map keys are distinct, so the ZipOutputStream
        // never sees a repeated entry name here.
        Iterator<Map.Entry<String, byte[]>> mapIte = entriesNamesAndContents.entrySet().iterator();
        Map.Entry<String, byte[]> entry;
        while (mapIte.hasNext()) {
            entry = mapIte.next();
            zos.putNextEntry(new ZipEntry(entry.getKey()));
            zos.write(entry.getValue());
            zos.flush();
            zos.closeEntry();
        }

        // Closing writes the archive's central directory; bytes read before this point would form
        // an incomplete archive.
        zos.close();
        return byteArray.toByteArray();
    }

    /**
     * 엔트리가 하나인 ZIP 바이트배열을 반환한다. 
     * 
     * @param entryName
     * @param content
     * @return
     * @throws IOException
     */
    public static byte[] zip(String entryName, byte[] content) throws IOException {
    	
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
        ZipOutputStream zos = new ZipOutputStream(byteArray);
        ZipEntry z = new ZipEntry(entryName);
        
        zos.putNextEntry(z);
        zos.write(content);
        zos.flush();
        zos.closeEntry();
        zos.close();
        
        return byteArray.toByteArray();
    }
    
    /**
     * 
     * 디렉토리를 압축
     * 
     * @param dir
     * @param zipFilePath
     * @param isIncludeRoot
     * @throws IOException 
     */
    public static void zipDirectory(File dir, String zipFilePath, boolean isIncludeRoot) throws IOException {
        
    	FileOutputStream fos = null;
        ZipOutputStream zos = null;
        InputStream in = null;
        
        byte[] buffer = new byte[2048];
        
        // Holds the absolute paths of every file and subdirectory below dir, with each directory
        // listed before its contents.
        List<String> fileNames = recListFiles(dir);

        int offset = 0;
        
        fileNames.add(dir.getAbsolutePath());
        
        // With the root included, offset cuts the parent path and its separator: for /data/out
        // holding a.txt, parent /data gives offset 6 and the entry out/a.txt. Otherwise offset is
        // 10, giving a.txt, and the root path is dropped because it is shorter than the offset and
        // substring would throw.
        if (isIncludeRoot) {
        	offset = dir.getAbsoluteFile().getParent().length() + 1;
        } else {
        	offset = dir.getAbsolutePath().length() + 1;
        	fileNames.remove(dir.getAbsolutePath());
        }

        try {
        	
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);

            for (String fileName : fileNames) {
            	
                // Entry names use the zip format's forward slashes whatever the platform separator.
                String normalizedFileName = fileName.substring(offset).replace(File.separatorChar, '/');
                
                // Only regular files get entries; directories, the root included, add nothing, so
                // empty directories are not stored.
                boolean isFile = (new File(fileName).isFile());
                
                if (isFile) {

                    ZipEntry ze = new ZipEntry(normalizedFileName);
                    
                    zos.putNextEntry(ze);
                    
                    in = new FileInputStream(fileName);
                    int len;
                    
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();
                }
                // For a directory no entry is open, and closeEntry then has nothing to close.
                zos.flush();
                zos.closeEntry();
            }
        } finally {
        	
            if (in != null) {
            	in.close();
            }            
            
            if (zos != null) {
                zos.close();
            }            
            
            if(fos != null) {
            	fos.close();
            }
            
        }
        
        zos.flush();
        zos.close();
        fos.close();
    }

    /**
     * dir must be a listable directory, since listFiles returns null otherwise.
     */
    private static void recursiveFileFind(File dir, List<String> fileList) {

        File[] list = dir.listFiles();

        for (File file : list) {
            // The path is added before recursing, so each directory precedes its contents and
            // files reach the archive in this order.
            fileList.add(file.getAbsolutePath());

            if (file.isDirectory()) {
                recursiveFileFind(file, fileList);
            }
        }
    }

    private static List<String> recListFiles(File dir) {

        List<String> list = new ArrayList<String>();
        recursiveFileFind(dir, list);

        return list;
    }
    
    /**
     * ZipOutputStream에 엔트리 추가
     * 
     * @param zos
     * @param entryName
     * @param entryInputStream
     * @throws Exception
     */
    public static void putZipEntry(ZipOutputStream zos, String entryName, InputStream entryInputStream) throws Exception {
    	
    	putZipEntry(zos, entryName, entryInputStream, BUFF_SIZE);     
    }
    
    /**
     * ZipOutputStream에 엔트리 추가
     * 
     * @param zos
     * @param entryName
     * @param entryInputStream
     * @param buffSize
     * @throws Exception
     */
   public static void putZipEntry(ZipOutputStream zos, String entryName, InputStream entryInputStream, int buffSize) throws Exception {
    	
	   int length;
	   ZipEntry zipEntry = null;
	   byte[] buff;
	   
	   zipEntry = new ZipEntry(entryName);
	   
	   // Copies the stream into a new entry until read reports end of input; neither the input
	   // stream nor zos is closed here, so the caller owns both.
	   zos.putNextEntry(zipEntry);
	   buff = new byte[buffSize];
	   
	   while ((length = entryInputStream.read(buff)) > 0) {
		   zos.write(buff, 0, length);
	   }
	   
	   zos.closeEntry();	 
	}
   
   public static void putZipEntry(ZipOutputStream zos, File file) throws Exception {
	   // Without a prefix the entry is named after the file alone, with no parent path.
	   putZipEntry(zos, file, null);
   }

   public static void putZipEntry(ZipOutputStream zos, File file, String prefix) throws Exception {
	   putZipEntry(zos, file, prefix, BUFF_SIZE);
   }
   
   /**
    * ZipOutputStream에 엔트리 추가
    * 
    * @param zos
    * @param file
    * @param prefix
    * @param buffSize
    * @throws Exception
    */
   public static void putZipEntry(ZipOutputStream zos, File file, String prefix, int buffSize) throws Exception {
	   
	   FileInputStream fis = null;
	   String entryName;
	   
	   try {
		   entryName = null;
		   
		   // Each recursion level passes its own entry name as the next prefix, so /tmp/docs
		   // holding sub/a.txt yields docs/sub/a.txt; directories get no entry of their own, so
		   // empty ones are not stored.
		   if (prefix == null) {
			   entryName = file.getName();
		   } else {
			   entryName = prefix + "/" + file.getName();
		   }
		   
		   if (file.isFile()) {
			   fis = new FileInputStream(file);
			   putZipEntry(zos, entryName, fis, buffSize);
			   fis.close();
		   } else if (file.isDirectory()) {
			   File[] children = file.listFiles();
			   
			   // listFiles gives null on an I/O error, and that directory is then skipped.
			   if (children != null) {
				   for (File child : children) {
					   putZipEntry(zos, child, entryName, buffSize);
				   }
			   }			   
		   }		   
	   } finally {
		   if (fis != null) {
			   fis.close();
		   }
	   }
   }   
   
   /**
    * Pairs entry metadata with the bytes to store; processarZipEntryInfoList reads the
    * package-private fields directly.
    */
   public static class ZipEntryInfo {
	   ZipEntry zipEntry;
	   byte[] content;
	   
	   public ZipEntryInfo(ZipEntry zipEntry, byte[] content) {
		   this.zipEntry = zipEntry;
		   this.content = content;
	   }
   }
      
   /**
    * 엔트리 리스트를 ZIP 바이트배열로 변환하여 반환
    * 
    * @param entryList
    * @return
    * @throws Exception
    */
   public static byte[] processarZipEntryInfoList(Collection<ZipEntryInfo> entryList) throws Exception {
	   ByteArrayOutputStream output = null;
	   ZipOutputStream zipOut = null;
	   byte[] zipFileContent = null;
	   
	   try {
		   output = new ByteArrayOutputStream();
		   zipOut = new ZipOutputStream(output);
		   
		   for (ZipEntryInfo zipEntryInfo : entryList) {
			   // The caller's ZipEntry objects are used as given; a repeated name in the
			   // collection makes the ZipOutputStream throw.
			   zipOut.putNextEntry(zipEntryInfo.zipEntry);
			   zipOut.write(zipEntryInfo.content);
			   zipOut.closeEntry();
		   }
		   
	   } finally {			
		   // Closing before toByteArray completes the archive; if writing throws, the stream is
		   // still closed and the exception propagates instead of a result.
		   if (zipOut != null) {
			   zipOut.close();	
			   
			   zipFileContent = output.toByteArray();
		   }		   
	   }	   
	   
	   return zipFileContent;
   }
	   
   /**
    * just file Name
    * 
    * @param entry
    * @return
    */
   public static String getFileNameFromZip(ZipEntry entry) {
	   int lastSepartorPos = 0; 
	   
	   String pathFile = entry.getName();
	   
	   // One trailing slash is removed so that a directory entry yields its own name: a/b/ gives
	   // b, a/b/c.txt gives c.txt, and a name without any slash is returned whole.
	   if (pathFile.endsWith("/")) {
		   pathFile = pathFile.substring(0, pathFile.lastIndexOf("/"));
	   }
	   
	   lastSepartorPos = pathFile.lastIndexOf("/");
	   
	   if (lastSepartorPos < 0) {
		   return pathFile;
	   } else {
		   return pathFile.substring(lastSepartorPos+1, pathFile.length());
	   }	   
   }
   
   /**
    * 경로만 가져오기
    * 
    * @param entry
    * @return
    */
   public static String getRelativePathFromZip(ZipEntry entry) {
	   String relativePath = null;
	   String pathFile = entry.getName();
	   String simpleName = getFileNameFromZip(entry);
	   
	   // Cuts the simple name off the end, plus the trailing slash for a directory entry:
	   // a/b/c.txt gives a/b/ and a/b/ gives a/.
	   relativePath = pathFile.substring(0, pathFile.length() - (simpleName + (entry.isDirectory() ? "/" : "")).length());
	   
	   // A top-level entry such as c.txt leaves an empty string, which is checked with
	   // StringUtils.isEmpty and replaced by "/".
	   if (StringUtils.isEmpty(relativePath)) {
		   relativePath = "/";
	   }
	   
	   return relativePath;
   }
}
