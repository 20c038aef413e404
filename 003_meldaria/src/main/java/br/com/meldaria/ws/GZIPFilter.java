/*
 * Servlet filter that compresses responses. When the client's accept-encoding contains gzip and
 * its User-Agent has no MSIE, the response is wrapped in GZIPResponseWrapper for the rest of the
 * chain, then finished and cleaned; otherwise the request passes through unchanged. The debug flag
 * and the minimumSize threshold are read once in init and shared by all requests.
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

    public GZIPFilter() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        if (req instanceof HttpServletRequest)
        {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            String ae = request.getHeader("accept-encoding");
            String userAgent = request.getHeader("User-Agent");
            String browser = userAgent == null ? "" : userAgent.toUpperCase();
        
            // The User-Agent is upper-cased, so MSIE in any case turns compression off, while the
            // gzip test on accept-encoding is case-sensitive; for example, "gzip, deflate"
            // qualifies.
            if (browser.indexOf("MSIE")<0 && ae != null && ae.indexOf("gzip") != -1)
            {
                if (this.debug)
                {
                    System.out.println("accept-encoding header found for request to " + request.getRequestURI());                    
                }                
                GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(response, this.debug, this.minimumSize);
                chain.doFilter(req, wrappedResponse);
                // finishResponse runs after the chain so the wrapper can complete its output
                // before clean; the return keeps the chain from running a second time.
                wrappedResponse.finishResponse();
                
                wrappedResponse.clean();                
                return;
            }
            if (this.debug)
            {
                System.out.println("No accept-encoding header found for request to " + request.getRequestURI());                
            }            
        }
        chain.doFilter(req, res);        
    }

    public void init(FilterConfig filterConfig) {
        String debugStr = filterConfig.getInitParameter("debug");
        // A missing value, or anything but "true" in some case, leaves debug off.
        this.debug = debugStr!=null && new Boolean(debugStr).booleanValue();
        String sizeStr = filterConfig.getInitParameter("minimumSize");
        // A missing minimumSize means 0; non-numeric text makes init throw NumberFormatException.
        this.minimumSize = sizeStr==null?0:new Integer(sizeStr).intValue();
        if (this.debug)
        {
            System.out.println("Minimum size required to start using gzip is " + this.minimumSize + " bytes");
        }        
    }

    public void destroy() {
    }
}
