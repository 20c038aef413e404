/*
 * Runs a blocking HTTP server on one listening socket using Apache HttpCore. The constructor binds
 * the port, sets the connection parameters and creates one HttpFileHandler that every connection
 * shares. run() loops on accept, binds each socket to a connection, builds a processor and service
 * for it, and hands it to a daemon WorkerThread that serves requests until the connection ends.
 * Listeners are added to and removed from that shared handler by pattern. The error page is read
 * by each worker only when it starts.
 */
package br.com.meldaria.http;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class HttpServer implements Runnable{

	private static Logger log = Logger.getLogger(HttpServer.class.getName());
	
	public static final String ERROR_PAGE_ATT_NAME = "errorPage";

	private HttpParams params;
	private HttpRequestHandler httpHandler;
	private ServerSocket serversocket;
	private boolean keepHttpSession;
	private String htmlErrorPage;

	/**
	 * Cria http server use por default o HttpFileHandler
	 * @param port
	 * @throws Exception
	 */
	public HttpServer(int port) throws Exception{
		// Defaults keepHttpSession to true.
		this(port, true);
	}
	
	public HttpServer(int port, boolean keepHttpSession) throws Exception{
		try {
			serversocket = new ServerSocket(port);
	        params =  new BasicHttpParams();
	        // Worker reads wait at most 5000 ms; a timeout reaches the worker as an IOException,
	        // which ends that connection. Buffers are 8 KiB, Nagle is off, and the origin-server
	        // value becomes the Server response header.
	        params
	            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
	            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
	            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
	            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
	            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");            
	         this.keepHttpSession = keepHttpSession;
	         // The path is relative to the working directory; when the file is absent, log4j is
	         // left as it was.
	         File fileLogConf = new File("conf/log4j.conf");
	         if (fileLogConf.exists()){
	        	 PropertyConfigurator.configure("conf/log4j.conf"); 
	         }
	         httpHandler = new HttpFileHandler(keepHttpSession);
		} catch (BindException be) {
			// BindException is a subclass of IOException, so it must be caught first. It becomes a
			// checked Exception naming the port, while other I/O errors become unchecked
			// RuntimeExceptions below.
			Exception e = new Exception("Erro ao iniciar o http server. Possível causa: Porta: " + port + " em uso");
			e.initCause(be);
			throw e;
		} catch (IOException e) {
			RuntimeException rt = new RuntimeException(e.getMessage());
			rt.initCause(e);
			throw rt;
		}
	}
	
	/**
	 * The cast holds because the constructor always assigns an HttpFileHandler.
	 */
	public void addListener(String pattern, HttpListener listener){
		((HttpFileHandler)httpHandler).addListener(pattern, listener);		
	}
	
	 /**
	  * Demo setup that serves .html and .htm files on port 9090; the thread is non-daemon, so the
	  * JVM keeps running after main returns.
	  */
	 public static void main(String[] args) throws Exception {
	        HttpServer httpServer = new HttpServer(9090);
	        HttpListener fileSystem = new HttpFilesystem("d:/temp");
	        httpServer.addListener(".html", fileSystem);
	        httpServer.addListener(".htm", fileSystem);
	        Thread threadServer = new Thread(httpServer, "HttpServer");
	        threadServer.setDaemon(false);
	        threadServer.start();
	    }
	
	public void removeListener(String pattern) {
		((HttpFileHandler)httpHandler).removeListener(pattern);		
	}


	/**
	 * Closing the socket makes a blocked accept in run() throw, which ends the loop through the
	 * IOException branch. A failure here is printed, not thrown.
	 */
	public void close(){
		try {
			serversocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
        log.info("Aguardando na porta: " + serversocket.getLocalPort());
        // The interrupt flag is cleared and checked only between accepts, so an interrupt takes
        // effect once the next connection arrives or accept fails.
        while (!Thread.interrupted()) {
            try {                
                // Listen for connections from the remote client
                Socket socket = this.serversocket.accept();
                
                // Create server-side HTTP connection 
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                
                // Bind connection to the socket
                log.info("Conexão de: " + socket.getInetAddress());
                // If binding fails, only this socket is closed and the server keeps accepting.
                try {
                    conn.bind(socket, params);
                } catch (IOException e) {
                    System.err.println("I/O error initialising connection thread: " + e.getMessage());
                    try {
                        socket.close();
                    } catch (IOException ignore) {}
                    continue;
                }

                // A new processor, registry and service are built for each connection. The
                // interceptors add Date, Server, content-length or transfer-encoding, and
                // Connection headers to every response.
                BasicHttpProcessor httpproc = new BasicHttpProcessor();
                httpproc.addInterceptor(new ResponseDate());
                httpproc.addInterceptor(new ResponseServer());
                httpproc.addInterceptor(new ResponseContent());
                httpproc.addInterceptor(new ResponseConnControl());
                
                // Set up request handlers
                HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
                // "*" matches every request URI, so the one shared handler receives all requests.
                registry.register("*", httpHandler);

                // Set up the HTTP service
                HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
                httpService.setParams(params);
                httpService.setHandlerResolver(registry);

                // Start worker thread
                Thread t = new WorkerThread(httpService, conn);
                // Daemon workers do not keep the JVM alive, so open connections are cut when the
                // JVM exits.
                t.setDaemon(true);
                t.start();
            } catch (InterruptedIOException ex) {
                // This must come before the IOException catch. Either exception stops the accept
                // loop for good.
                break;
            } catch (IOException e) {
                System.err.println("I/O error initialising connection thread: " + e.getMessage());
                break;
            }
        }
	}

    /**
     * Builds log4j properties: the root logger at INFO writes to log/httpserver.log, which is
     * overwritten at each start. This package's loggers are set to debug with a console appender.
     */
    public Properties getDefaultLogProperties() {
		Properties logProp = new Properties();
		logProp.put("log4j.rootLogger", "INFO, arquivo");
		logProp.put("log4j.logger.br.com.meldaria.http", "debug, console");
		logProp.put("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
		logProp.put("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
		logProp.put("log4j.appender.console.layout.ConversionPattern", "%d %p (%F:%L) [%M] %x - %m%n");
		
		logProp.put("log4j.appender.arquivo", "org.apache.log4j.FileAppender");
		logProp.put("log4j.appender.arquivo.File", "log/httpserver.log");
		logProp.put("log4j.appender.arquivo.Append", "false");
		logProp.put("log4j.appender.arquivo.layout", "org.apache.log4j.PatternLayout");
		logProp.put("log4j.appender.arquivo.layout.ConversionPattern", "%d %p (%F:%L) [%M] %x - %m%n");
		return logProp;
	}

	/**
	 * An inner, non-static class, so each worker can read the outer server's htmlErrorPage.
	 */
	class WorkerThread extends Thread {

        private final HttpService httpservice;
        private final HttpServerConnection conn;

        public WorkerThread(
                final HttpService httpservice, 
                final HttpServerConnection conn) {
            super();
            this.httpservice = httpservice;
            this.conn = conn;
        }

        public void run() {
        	// One context serves all requests on this connection. The error page attribute is set
        	// once here, so later calls to setHtmlErrorPage reach only new connections.
        	HttpContext context = new BasicHttpContext(null);
        	if (htmlErrorPage != null){
        		context.setAttribute(ERROR_PAGE_ATT_NAME, htmlErrorPage);
        	}
            try {
                // Requests are handled one after another on the same connection. The loop ends
                // when the service closes the connection because reuse is not allowed, or when an
                // exception is thrown.
                while (!Thread.interrupted() && this.conn.isOpen()) {
					httpservice.handleRequest(this.conn, context);
                }
            } catch (ConnectionClosedException ex) {
                System.err.println("Client closed connection");
            } catch (IOException ex) {
                System.err.println("I/O error: " + ex.getMessage());
            } catch (HttpException ex) {
                System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
            } finally {
                try {
                    // Runs on every exit path, so the socket is released even after a protocol
                    // error.
                    this.conn.shutdown();
                } catch (IOException ignore) {}
            }
        }
        
    }

	public String getHtmlErrorPage() {
		return htmlErrorPage;
	}

	public void setHtmlErrorPage(String htmlErrorPage) {
		this.htmlErrorPage = htmlErrorPage;
	}
	
	
}
