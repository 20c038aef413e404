/*
 * Servlet filter for gzip responses. When enabled, it passes each HTTP request whose
 * Accept-Encoding mentions gzip down the chain with the response wrapped in GZIPResponseWrapper,
 * then calls finishResponse and clean on the wrapper once the chain returns. Non-HTTP requests,
 * requests without that header and user agents containing "MSIE" go through unwrapped. init reads
 * the debug and minimumSize filter parameters, and minimumSize is handed to each wrapper.
 */
package br.com.meldaria.ws;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GZIPFilter implements Filter {
    private boolean debug;
    private int minimumSize;

    /**
     * Read once when the class loads, so the setting applies to the whole JVM. Boolean.valueOf is
     * true only for "true" in any case, so any other value, such as "yes", disables the filter.
     */
    private static boolean ACTIVE = Boolean.valueOf(System.getProperty("skw.http.gzip.response", "true"));

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        if (ACTIVE && (req instanceof HttpServletRequest)) {
        	HttpServletRequest request = (HttpServletRequest) req;
        	HttpServletResponse response = (HttpServletResponse) res;
        	
        	String ae = request.getHeader("accept-encoding");
        	String userAgent = request.getHeader("User-Agent");
            
            // The "gzip" match is a case-sensitive substring test, so "GZIP" alone does not enable
            // wrapping.
            if ((userAgent == null || userAgent.toUpperCase().indexOf("MSIE") < 0) && ae != null && ae.indexOf("gzip") != -1) {
                if (debug) {
                    System.out.println("accept-encoding header found for request to " + request.getRequestURI());
                }
                
                GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(response, debug, minimumSize);
                chain.doFilter(req, wrappedResponse);
                
                wrappedResponse.finishResponse();
                wrappedResponse.clean();
                
                // Returning here keeps the fallback chain.doFilter below from running the request
                // a second time.
                return;
            }
            
            if (debug) {
                System.out.println("No accept-encoding header found for request to " + request.getRequestURI());
            }
        }
        
        chain.doFilter(req, res);
    }

    public void init(FilterConfig filterConfig) {
        String debugStr = filterConfig.getInitParameter("debug");
        // Only "true", ignoring case, turns debug on; a missing parameter leaves it off.
        debug = (debugStr != null && new Boolean(debugStr).booleanValue());
        String sizeStr = filterConfig.getInitParameter("minimumSize");
        // An absent parameter gives 0. A non-numeric value throws NumberFormatException out of
        // init.
        this.minimumSize = (sizeStr == null ? 0 : (new Integer(sizeStr)).intValue());
        
        if (debug) {
            System.out.println("Minimum size required to start using gzip is " + minimumSize  + " bytes");
        }
    }

    public void destroy() { }
}
