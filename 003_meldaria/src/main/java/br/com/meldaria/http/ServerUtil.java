/*
 * Static helpers for the request handlers. They map file extensions to content types, load error
 * templates from the "erros" directory and fill in their marker, wrap exceptions as HttpException,
 * and strip query strings from URIs.
 */
package br.com.meldaria.http;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;

public class ServerUtil {
	
	public static final String CHARACTER_SET = "ISO-8859-1";
	
	public static final Map contentTypePorExtencao = new HashMap();
	
	static {
		contentTypePorExtencao.put(".swf", "application/x-shockwave-flash");
		contentTypePorExtencao.put(".html", "text/html");
		contentTypePorExtencao.put(".htm", "text/html");
		contentTypePorExtencao.put(".zip", "application/octet-stream");
		contentTypePorExtencao.put(".ico", "image/x-ico");
		contentTypePorExtencao.put(".xml", "text/xml");
	}
	
	public static final String DEFAULT_CONTENT_TYPE = ".html";
	
	public static final String NOME_ARQUIVO_ERRO_ARQUIVO_NAO_EXISTE = "ERRO_ARQ_NAO_EXISTE";
	
	public static final String NOME_ARQUIVO_ERRO_ACESSO_NEGADO = "ERRO_ARQ_ACESSO_NEGADO";
	
	public static final int TAMANHO_MAX_ARQUIVO_ERRO = 2048;

	public static final String NAME_SESSION_ID = "SNKSESSION";
	
	public static String getContentType(String fileName){
		String contentType = null;
		// The extension includes the dot and is case-sensitive: "a.HTM" gives ".HTM", which is not
		// in the map, so the result is null. A name with no dot, or only a leading dot, gets
		// text/html.
		int pos = fileName.lastIndexOf(".");
		if (pos > 0){
			String ext = fileName.substring(pos);
			contentType = (String) contentTypePorExtencao.get(ext);
		} 
		else {
			contentType = (String) contentTypePorExtencao.get(DEFAULT_CONTENT_TYPE);
		}
		return contentType;
	}
	
	/**
	 * Returns null when the file is missing or longer than 2048 bytes. Otherwise it returns the
	 * text with every "_{MARK}_" replaced by param, or the text unchanged when the marker is
	 * absent.
	 */
	public static String getErrorTemplate(String nomeArquivo, String param) throws Exception{
		File errorFile = new File("erros", nomeArquivo);
		if (errorFile.exists()){
			FileInputStream fin = new FileInputStream(errorFile);
			try {
				byte[] bytes = new byte[TAMANHO_MAX_ARQUIVO_ERRO];
				int b, pos = 0;
				while((b = fin.read()) > -1){
					// The check runs only when one more byte arrives after the buffer is full, so
					// a file of exactly 2048 bytes is accepted.
					if (pos >= TAMANHO_MAX_ARQUIVO_ERRO){
						System.out.println("Erro: tamanho máximo para arquivo de erro atingido.");
						return null;
					}
					bytes[pos++] = (byte)b;
				}
				// Decodes the bytes read with the platform charset.
				String ret = new String(bytes, 0, pos);
				if (ret.indexOf("_{MARK}_") == -1){
					System.out.println("Marcação não existe no tamplate");
				}
				return ret.replace("_{MARK}_", param);
			} finally {
				fin.close();
			}
		}
		return null;
	}

	/**
	 * Always throws; the message is copied and the original exception is kept as the cause.
	 */
	public static void throwMe(Exception e) throws HttpException{
		HttpException hte = new HttpException(e.getMessage());
		hte.initCause(e);
		throw hte;
	}
	
	/**
	 * Retonar uri sem os parametros
	 * @param uri
	 * @return
	 */
	public static String getTargetUri(String uri){
		// "/a/b?x=1" gives "/a/b"; a URI without '?' is returned as it is.
		int pos = uri.indexOf('?');
		if (pos < 0){
			return uri;
		}
		return uri.substring(0, pos);
	}
}
