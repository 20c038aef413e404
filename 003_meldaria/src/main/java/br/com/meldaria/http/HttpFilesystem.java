/*
 * Serves static files from a document root as an HttpListener. The request path is URL-decoded and
 * resolved under the root, then answered with 404 when missing, 403 when outside the root,
 * unreadable or a directory, and otherwise with the file itself and a content type from
 * ServerUtil.
 */
package br.com.meldaria.http;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.log4j.Logger;

public class HttpFilesystem implements HttpListener {
	
	
	private String docRoot;
	
	private static Logger log = Logger.getLogger(HttpFilesystem.class.getName());
	
	public HttpFilesystem(String docRoot) {
		this.docRoot = docRoot;
	}
	
	public void processRequest(HttpRequest requestParam, HttpResponse response) throws Exception {
		
		org.apache.http.HttpRequest request = requestParam.getHttpRequest();
		
		String target = ServerUtil.getTargetUri(request.getRequestLine().getUri());
		// Decoded with the platform default charset; '..' segments survive here and are checked by
		// isInsideDocRoot.
		File file = new File(this.docRoot, URLDecoder.decode(target));
		if (!file.exists()) {
			
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			String templateError = null;
			
			 // A missing or failing error template falls back to the inline HTML below.
			 try {
				 templateError = ServerUtil.getErrorTemplate("ERRO_ARQ_NAO_EXISTE", escapeHtml(file.getName()));	 
			 } catch (Exception e) {
			 }	
			
			 if (templateError != null) {
				 response.write(templateError);
			 } else {
				 response.write("<html><body><h1>");
				 response.write("Arquivo ");
				 response.write(escapeHtml(file.getName()));
				 response.write(" não encontrado.");
				 response.write("</h1></body></html>");
			 }
		} else if (!isInsideDocRoot(file) || !file.canRead() || file.isDirectory()) {
			
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			
			String templateError = null;

			try {
				templateError = ServerUtil.getErrorTemplate("ERRO_ARQ_ACESSO_NEGADO", file.getName());	 
			} catch (Exception e) {
			}	
			 
			if (templateError != null) {
				response.write(templateError);
			} else {
				response.write("<html><body><h1>");
				response.write("Acesso negado");
				response.write("</h1></body></html>");
			}
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
			FileEntity body = new FileEntity(file, ServerUtil.getContentType(file.getAbsolutePath()));
			response.setEntity(body);
			
			log.debug("Serving file " + file.getPath());
		}
	}

	/**
	 * Impede que caminhos com '..' acessem arquivos fora do diretório raiz.
	 */
	private boolean isInsideDocRoot(File file) throws IOException {
		// Compares canonical paths, so symbolic links and '..' are resolved first. Appending the
		// separator stops root '/srv/www' from accepting '/srv/www2/x', and a null root means the
		// working directory.
		String root = new File(this.docRoot == null ? "" : this.docRoot).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(root) || path.startsWith(root + File.separator);
	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped twice.
	 */
	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
