/*
 * Holds the state of one service request around its HttpServletRequest: the response body element,
 * status and message, free attributes, client events keyed by ID, session attributes to store, the
 * authentication object, retry settings and an optional streamed result. A context becomes visible
 * to code on the same thread through makeCurrent and getCurrent until unregistry clears it.
 * Registration must therefore happen before the service runs on a thread and be cleared after. The
 * parameter readers share getParameterValue, which rejects missing or blank values, and
 * getRequestBody parses the XML request once and keeps its requestBody element.
 */
package br.com.meldaria.ws;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServiceContext implements Serializable {
    public final static int STATUS_ERROR = 0;

    public final static int STATUS_OK = 1;

    public final static int STATUS_INFO = 2;

    public final static int STATUS_TIMEOUT = 3;

    public final static int STATUS_SERVICE_CANCELED = 4;

    /**
     * Per-thread slot used by makeCurrent, getCurrent and unregistry; getCurrent returns null on a
     * thread where no context is registered.
     */
    private static ThreadLocal current = new ThreadLocal();

    private Element bodyElement;

    private Element requestBody;

    private HttpServletRequest httpRequest;

    private Map attributes;

    private Map<String, Element> clientEventsById;

    private Map httpSessionAttributes;

    private Object autentication;

    private Object responseData;

    private String statusMessage;

    private int status;

    private File tempFolder;

    private boolean retryOnError;

    private int sleepBetweenRetries = 500;

    private ByteArrayOutputStream streamedResult;

    public ServiceContext(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
        // A new context starts at STATUS_OK, so any other outcome has to be set explicitly.
        this.status = STATUS_OK;
        bodyElement = new Element("responseBody");
        attributes = new HashMap();
        this.httpSessionAttributes = new HashMap();
        this.clientEventsById = new HashMap();
    }

    public void addClientEvent(String eventId, Element eventContent) {
        this.clientEventsById.put(eventId, eventContent);
    }

    /**
     * Clears only the client events and the body content; status, message, attributes and response
     * data are kept.
     */
    public void reset() {
        this.clientEventsById.clear();
        bodyElement.removeContent();
    }

    public void setTempFolder(File f) {
        tempFolder = f;
    }

    public Map<String, Element> getClientEvents() {
        return this.clientEventsById;
    }

    public File getTempFolder() {
        return this.tempFolder;
    }

    public Object getRequestSessionAttribute(String name) {
        // getSession() creates an HTTP session when none exists, so merely reading an attribute
        // can start a session.
        return httpRequest.getSession().getAttribute(name);
    }

    public Object removeRequestSessionAttribute(String name) {
        Object value = getRequestSessionAttribute(name);
        this.httpRequest.getSession().removeAttribute(name);
        return value;
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    public static ServiceContext getCurrent() {
        return (ServiceContext) current.get();
    }

    public Object getAutentication() {
        return this.autentication;
    }

    public Element getBodyElement() {
        return this.bodyElement;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public ServletContext getServletContext() {
        return httpRequest.getSession().getServletContext();
    }

    /**
     * A plain map held by the context, separate from the real HTTP session; nothing in this class
     * copies it there.
     */
    public Map getHttpSessionAttributes() {
        return this.httpSessionAttributes;
    }

    public BigDecimal getParameterAsBigDecimal(String name) {
        // Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(getParameterValue(name));
    }

    public Boolean getParameterAsBoolean(String name) {
        // Only "true", in any case, yields TRUE; any other non-blank value, such as "yes", yields
        // FALSE.
        return Boolean.valueOf(getParameterValue(name));
    }

    public String getParameterAsString(String name) {
        return getParameterValue(name);
    }

    public Timestamp getParameterAsTimestamp(String name) {
        try {
            // Expects day/month/year. SimpleDateFormat is lenient by default, so an out-of-range
            // day rolls into the next month, and text after a valid date is ignored.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            return new Timestamp(df.parse(getParameterValue(name)).getTime());
        } catch (Exception e) {
            // Every failure, including the IllegalStateException for a missing parameter, is
            // rethrown as IllegalArgumentException with the original cause.
            IllegalArgumentException error = new IllegalArgumentException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    public Element getRequestBody() {
        // The parsed element is cached. When the root has no requestBody child the cache stays
        // null, and the next call parses again.
        if (requestBody == null) try {
            String xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(this.httpRequest
                    .getParameter("xmlRequestBody"));

            // A body stream set as a request attribute takes precedence over the request input
            // stream.
            InputStream inputStream = (InputStream) this.httpRequest.getAttribute("HttpServiceBroker.body.inputStream");
            Reader reader = null;

            // A plain parameter, also when the broker cached its bytes, is already text, so it is
            // read as characters.
            if (xmlRequestBodyAsParameter != null) reader = new StringReader(xmlRequestBodyAsParameter);
            else if (inputStream == null) inputStream = httpRequest.getInputStream();

            SAXBuilder saxBuilder = new SAXBuilder();
            saxBuilder.setIgnoringElementContentWhitespace(false);
            // external entities in the request body are not resolved
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader != null ? saxBuilder.build(reader) : saxBuilder.build(inputStream);
            // Takes the requestBody child of whatever root element was sent; the root's own name
            // is not checked.
            requestBody = doc.getRootElement().getChild("requestBody");

        } catch (Exception e) {
            IllegalArgumentException error = new IllegalArgumentException(
                    "Erro ao processar requisição HTTP. Verifique se o formato de envio é XML.");
            error.initCause(e);
            throw error;
        }
        return requestBody;
    }

    public Object getResponseData() {
        return responseData;
    }

    public String getServiceName() {
        // Read straight from the request parameter, so it is null when serviceName is absent.
        return this.httpRequest.getParameter("serviceName");
    }

    public int getStatus() {
        return this.status;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public boolean hasClientEvent(String eventId) {
        return this.clientEventsById.containsKey(eventId);
    }

    public boolean isParameterBlankOrNull(String name) {
        // Blank means an absent parameter or any value that StringUtils.getEmptyAsNull maps to
        // null.
        return StringUtils.getEmptyAsNull(httpRequest.getParameter(name)) == null;
    }

    public Element removeClientEvent(String eventId) {
        return this.clientEventsById.remove(eventId);
    }

    public void makeCurrent() {
        current.set(this);
    }

    public void putHttpSessionAttribute(String name, Serializable value) {
        this.httpSessionAttributes.put(name, value);
    }

    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    public void setAutentication(Object autentication) {
        this.autentication = autentication;
    }

    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void unregistry() {
        // Sets the slot to null rather than removing it, so getCurrent returns null afterwards.
        current.set(null);
    }

    private String getParameterValue(String name) {
        // Missing or blank parameters raise IllegalStateException, so the typed getters never
        // receive null.
        if (isParameterBlankOrNull(name)) throw new IllegalStateException("Parâmetro '" + name
                + "' não informado na requisição HTTP.");
        return httpRequest.getParameter(name);
    }

    public void setRetryOnError(boolean retryOnError) {
        this.retryOnError = retryOnError;
    }

    public boolean isRetryOnError() {
        return retryOnError;
    }

    public int getSleepBetweenRetries() {
        return sleepBetweenRetries;
    }

    public void setSleepBetweenRetries(int sleepBetweenRetries) {
        this.sleepBetweenRetries = sleepBetweenRetries;
    }

    public ByteArrayOutputStream getStreamedResult() {
        return streamedResult;
    }

    public void setStreamedResult(ByteArrayOutputStream streamedResult) {
        this.streamedResult = streamedResult;
    }

}
