/*
 * Per-request state for a web service call. It wraps the HttpServletRequest, parses the request
 * body lazily as a jdom Element or a Gson JsonObject and caches it, and collects the response body
 * element, status, client events, attributes, headers and printing flags. A ThreadLocal lets code
 * on the same thread reach the context through getCurrent between makeCurrent and unregistry. For
 * JSON requests the XML body comes from the json2xml transformer, so
 * setServiceDataTransformerManager must run before getRequestBody. clientEventIsRegistered builds
 * a map of the events the client listed, and clientEventAllIsRegistered checks every event the
 * service added against it.
 */
package br.com.meldaria.ws;

import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.transformer.ServiceDataTransformer;
import br.com.meldaria.ws.transformer.ServiceDataTransformerManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServiceContext implements Serializable {
    /**
     * Status codes stored by setStatus; the constructor's 1 and reset both mean STATUS_OK.
     */
    public static final int STATUS_ERROR = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_INFO = 2;
    public static final int STATUS_TIMEOUT = 3;
    public static final int STATUS_SERVICE_CANCELED = 4;
    public static final int STATUS_ERROR_BUSINESS = 5;
    public static final int STATUS_ERROR_TROUBLEEXCEPTION = 6;

    /**
     * One slot per thread, set by either makeCurrent and cleared by unregistry. It is raw, so
     * getCurrent casts.
     */
    private static ThreadLocal current = new ThreadLocal();
    private Element bodyElement;
    private Element requestBody;
    private HttpServletRequest httpRequest;
    private Map attributes;
    /**
     * Events the service added for the client, keyed by event id, in contrast to
     * mapClientEventListed, which holds what the client sent.
     */
    private Map<String, Element> clientEventsById;
    private Map httpSessionAttributes;
    private Object autentication;
    private Object responseData;
    private String statusMessage;
    private int status;
    private File tempFolder;
    private boolean retryOnError;
    /**
     * Defaults to 500; this class only stores and returns it.
     */
    private int sleepBetweenRetries = 500;
    private ByteArrayOutputStream streamedResult;
    private String transactionId;
    private JsonObject jsonResponse;
    private JsonObject jsonRequest;
    private boolean pendingPrinting;
    private Set<String> transactionsWithLocalPrinting;
    private ServiceDataTransformerManager serviceTransformerManager;
    /**
     * Null means not built yet. It is filled on the first clientEventIsRegistered call and is
     * never rebuilt, reset included.
     */
    private Map<String,Element> mapClientEventListed = null;
    private Map<String,String> headers;
    private ConversationHandler conversationHandler;
    private String resourceId;
    private boolean silentlyCanceled;

    /**
     * httpRequest may be null; configureResourceId, getHttpSessionId and isJsonRequest check for
     * that, but most other accessors dereference it directly. Each context gets its own
     * transactionId from UIDGenerator.
     */
    public ServiceContext(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
        this.status = 1;
        bodyElement = new Element("responseBody");
        attributes = new HashMap();
        httpSessionAttributes = new HashMap();
        clientEventsById = new HashMap();
        transactionId = UIDGenerator.getNextID();
        pendingPrinting = false;
        transactionsWithLocalPrinting = new HashSet();
        headers = new HashMap();
        configureResourceId();
    }

    public void cancelSilently()
    {
    	silentlyCanceled = true;
    }

    public boolean wasSilentlyCanceled()
    {
    	return silentlyCanceled;
    }

    public void setRequestBody(Element requestBody) {
        this.requestBody = requestBody;
    }

    public void setJsonRequestBody(JsonObject requestBody) {
        jsonRequest = requestBody;
    }

    public String getHttpSessionId()
    {
    	// HttpServletRequest.getSession() creates a session when none exists, so this call can
    	// start one.
    	HttpSession session = httpRequest != null ? httpRequest.getSession() : null;
    	return session != null ? session.getId() : null;
    }
    
    @SuppressWarnings("unchecked")
    public boolean clientEventIsRegistered(String id) {
    	// Inicialização da lista de eventos enviados pelo cliente
    	if (mapClientEventListed == null)
    	{
    		// The map is assigned before it is filled, so if parsing below throws, later calls see
    		// a partly filled or empty map instead of retrying.
    		mapClientEventListed = new HashMap<>();
    		// A lista é populada através de um ou outro método, dependendo do tipo da requisição
    		if (isJsonRequest())
    		{
    			// Buscamos no json o elemento que contém a lista de eventos do cliente
    			JsonObject reqBody = this.getJsonRequestBody();
    			// The expected JSON shape is clientEventList.clientEvent, an array of objects
    			// whose "$" member holds the event name. A different shape fails on the casts with
    			// ClassCastException.
    			if (reqBody != null && reqBody.has("clientEventList"))
    			{
    				JsonObject clientEventList = (JsonObject) reqBody.get("clientEventList");
    				if (clientEventList.has("clientEvent"))
    				{
    					// Populamos o mapa de eventos controlados enquanto passamos pela lista
    					for (JsonElement clientEvent : clientEventList.get("clientEvent").getAsJsonArray())    					
    					{
    						// Each JSON name is wrapped in a fresh clientEvent element so both
    						// branches store Elements. With [{"$":"a"},{"$":"a"}] the map ends
    						// with the single key "a", and the first entry is kept.
    						String clientEventName = ((JsonObject)clientEvent).get("$").getAsString();
    						if (!mapClientEventListed.containsKey(clientEventName))
        	    				mapClientEventListed.put(clientEventName, new Element("clientEvent").addContent(clientEventName));
    					}
    				}
    			}
    		}
    		else
    		{
	    		// A lista é buscada no elemento requestBody
	    		Element reqBody = getRequestBody();
	    		// In the XML path, each child of requestBody/clientEventList is keyed by its text,
	    		// and the first element with a given text wins.
	    		Element clientEventListElement = null;
	    		if (reqBody != null)    
	    			clientEventListElement = reqBody.getChild("clientEventList");    		
	    		if (clientEventListElement != null)
	    		{
	    			// Populamos o mapa de eventos controlado enquanto passamos pela lista
	    			List<Element> clientEventList = clientEventListElement.getChildren();
	    			for (Element clientEventReg : clientEventList)
	    				if (!mapClientEventListed.containsKey(clientEventReg.getText()))
	    					mapClientEventListed.put(clientEventReg.getText(), clientEventReg);
	    		}
    		}
    	}
    	// Checagem se o id requisitado está no mapa dos eventos do cliente
        return mapClientEventListed.containsKey(id);
    }

    // Checa se todos os eventos do service estão listados no mapa de eventos do cliente
    public boolean clientEventAllIsRegistered() {
		// Returns true when the service added no events. The first check also builds the client
		// map through clientEventIsRegistered.
		if (clientEventsById != null)
		{
			for (Iterator<Map.Entry<String, Element>> it = clientEventsById.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Element> entry = it.next();
				if (!this.clientEventIsRegistered(entry.getKey()))
					return false;
			}
		}
		return true;
    }

    public void addClientEvent(String eventId, Element eventContent) {
        clientEventsById.put(eventId, eventContent);
    }

    /**
     * Clears only the response-side state. Attributes, headers, cached request bodies,
     * mapClientEventListed, responseData, streamedResult and jsonResponse survive.
     */
    public void reset() {
        clientEventsById.clear();
        bodyElement.removeContent();
        pendingPrinting = false;
        statusMessage = null;
        status = STATUS_OK;

        if (transactionsWithLocalPrinting != null) {
            transactionsWithLocalPrinting.clear();
        }
    }

    public void setTempFolder(File f) {
        tempFolder = f;
    }

    public Map<String, Element> getClientEvents() {
        return clientEventsById;
    }

    public File getTempFolder() {
        return tempFolder;
    }

    /**
     * Requires a non-null httpRequest, and creates a session if none exists.
     */
    public Object getRequestSessionAttribute(String name) {
        return httpRequest.getSession().getAttribute(name);
    }

    /**
     * Returns the value read before removal, or null when there was none.
     */
    public Object removeRequestSessionAttribute(String name) {
        Object value = getRequestSessionAttribute(name);
        httpRequest.getSession().removeAttribute(name);

        return value;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public static ServiceContext getCurrent() {
        return (ServiceContext) current.get();
    }

    public Object getAutentication() {
        return autentication;
    }

    public Element getBodyElement() {
        return bodyElement;
    }

    public void setJsonResponse(JsonObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public ServletContext getServletContext() {
        return httpRequest.getSession().getServletContext();
    }

    public Map getHttpSessionAttributes() {
        return httpSessionAttributes;
    }

    /**
     * A missing or blank parameter raises IllegalStateException from getParameterValue. A
     * non-numeric value such as "12,5" raises NumberFormatException, while "12.50" gives 12.50.
     */
    public BigDecimal getParameterAsBigDecimal(String name) {
        return new BigDecimal(getParameterValue(name));
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so "1" or "yes" give false.
     */
    public Boolean getParameterAsBoolean(String name) {
        return Boolean.valueOf(getParameterValue(name));
    }

    public String getParameterAsString(String name) {
        return getParameterValue(name);
    }

    public Timestamp getParameterAsTimestamp(String name) {
        try {
            // A new formatter per call, because SimpleDateFormat keeps mutable state. The pattern
            // is day/month/four-digit year.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

            return new Timestamp(df.parse(getParameterValue(name)).getTime());
        } catch (Exception e) {
            // Every failure, including a missing parameter, reaches the caller as
            // IllegalArgumentException with the original exception as its cause.
            IllegalArgumentException error = new IllegalArgumentException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    public InputStream getRequestInputStream() throws IOException {
    	InputStream in;
        // Source order: the request attribute, when present, wins. Otherwise the plain
        // xmlRequestBody parameter is used, then the Base64 xmlRequestBodyB64 parameter, and last
        // the raw servlet stream.
        String xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(httpRequest.getParameter("xmlRequestBody"));

        // Sem xmlRequestBody, verificamos se veio xmlRequestBodyB64
        if (xmlRequestBodyAsParameter == null)
        {
        	// ISO-8859-1 maps each byte to one char and back, so the decoded bytes survive the
        	// round trip through a String unchanged.
        	xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(httpRequest.getParameter("xmlRequestBodyB64"));
        	if (xmlRequestBodyAsParameter != null)
                xmlRequestBodyAsParameter =  new String(Base64Impl.decode(xmlRequestBodyAsParameter), "ISO-8859-1");
        }

        in = (InputStream) httpRequest.getAttribute("HttpServiceBroker.body.inputStream");

        if (in == null) {
            if (xmlRequestBodyAsParameter == null) {
                in = httpRequest.getInputStream();
            } else {
                in = new ByteArrayInputStream(xmlRequestBodyAsParameter.getBytes("ISO-8859-1"));
            }
        } else if (in.markSupported()) {
            // Rewinds a shared stream to its mark so a body already read elsewhere can be read
            // again. A raw servlet stream can be read only once, which is why callers cache their
            // parse.
            in.reset();
        }

        return in;
    }

	public boolean isJsonRequest() {
		if ( httpRequest == null) {
			// Without a request there is no outputType parameter, so the XML path is assumed.
			return false;
		}
		String typeReq = httpRequest.getParameter("outputType");
		// Case-sensitive, so outputType "JSON" is treated as XML.
		return "json".equals(typeReq);
	}

    public Element getRequestBody() {
        // A parsed body is cached. If the document has no requestBody child the result is null and
        // nothing is cached, so the next call parses again.
        if (requestBody == null) {
            try {
                InputStream in = getRequestInputStream();
                if (isJsonRequest()) {
                    // A JSON request flagged preventTransform=true cannot produce an XML body.
                    // Like every error in this block, it surfaces as the IllegalArgumentException
                    // below.
                    if ("true".equals( httpRequest.getParameter("preventTransform") ) ) {
                        throw new IllegalStateException("Erro ao processar requisição HTTP. Não é possível transformar um json em XML quando o parâmetro 'preventTransform' está ligado.");
                    }

                    // serviceTransformerManager must have been set. If it is null, the resulting
                    // NullPointerException is also wrapped below.
                    ServiceDataTransformer transformer = serviceTransformerManager.getTransformer("json2xml");
                    if (transformer == null) {
                        throw new IllegalStateException("ServiceDataTransformer para o tipo json2xmlnão foi definido nesta sessão.");
                    }

                    // The transformer receives the service name and the cached JSON requestBody,
                    // and its result must be a jdom Element.
                    requestBody = (Element) transformer.transformRequest(getServiceName(), getJsonRequestBody());
                } else {
                    SAXBuilder saxBuilder = new SAXBuilder();
                    saxBuilder.setIgnoringElementContentWhitespace(false);
                    // Entidades e DTDs externos não são carregados
                    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // A plain xmlRequestBody parameter, also when the broker cached its bytes, is already text,
                    // so it is parsed as characters.
                    String plainBody = StringUtils.getEmptyAsNull(httpRequest.getParameter("xmlRequestBody"));
                    // Any other body (Base64-decoded, broker-supplied or raw) is parsed from the
                    // byte stream, leaving charset detection to the XML parser.
                    Document doc = plainBody != null ? saxBuilder.build(new StringReader(plainBody)) : saxBuilder.build(in);
                    // Only the requestBody child of the root is kept; the root element and any
                    // siblings are dropped.
                    requestBody = doc.getRootElement().getChild("requestBody");
                }
            } catch (Exception e) {
                IllegalArgumentException error = new IllegalArgumentException("Erro ao processar requisição HTTP. Verifique se o formato de envio é XML.");
                error.initCause(e);
                throw error;
            }
        }

        return requestBody;
    }

    /**
     * Caches the requestBody member, not the whole document. For example, {"requestBody":{"x":1}}
     * caches {"x":1}, while {"requestBody":[1]} or a top-level array are rejected.
     */
    public JsonObject getJsonRequestBody() {
        if (jsonRequest == null) {
            try {
                InputStream in = getRequestInputStream();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                // Copies the whole stream in 1 KB chunks; the loop ends when read returns 0 or -1.
                for ( int readen; (readen = in.read(buf) ) > 0; ) {
                    out.write(buf, 0, readen);
                }
                out.flush();

                // The payload is decoded as UTF-8 whatever the request's declared encoding.
                String strJson = new String(out.toByteArray(), "UTF-8");

                if(strJson.length()==0) throw new IllegalStateException("Payload vazio para uma requisição json");

                JsonElement result = new JsonParser().parse(strJson);
                if ( !(result instanceof JsonObject)) {
                    System.out.println("Erro ao fazer parse de json:\n[" + strJson + "]");
                    throw new IllegalStateException("Payload em uma requisição de json com formato inválido.");
                }

                JsonElement reqBodyJson = ((JsonObject)result).get("requestBody");
                if (!(reqBodyJson instanceof JsonObject)) {
                    System.out.println("Erro ao fazer parse de json:\n[" + strJson + "]");
                    throw new IllegalStateException("Payload em json não possui um 'requestBody'.");
                }
                jsonRequest = (JsonObject) reqBodyJson;
            } catch (Exception e) {
                // Empty payloads, malformed JSON and shape errors all reach the caller as this
                // IllegalArgumentException, with the specific cause attached.
                IllegalArgumentException error = new IllegalArgumentException("Erro ao processar requisição HTTP. Verifique se o formato de envio é JSON.");
                error.initCause(e);
                throw error;
            }
        }

        return jsonRequest;
    }

    public Object getResponseData() {
        return responseData;
    }

    public String getServiceName() {
        return httpRequest.getParameter("serviceName");
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasClientEvent(String eventId) {
        return clientEventsById.containsKey(eventId);
    }

    /**
     * True when the parameter is absent or StringUtils.getEmptyAsNull maps its value to null.
     */
    public boolean isParameterBlankOrNull(String name) {
        return StringUtils.getEmptyAsNull(httpRequest.getParameter(name)) == null;
    }

    public Element removeClientEvent(String eventId) {
        return clientEventsById.remove(eventId);
    }

    public void removeAllClientEvent() {
        clientEventsById.clear();
    }

    /**
     * Servlet containers reuse threads, so unregistry must follow, or a later request on the same
     * thread would see this context through getCurrent.
     */
    public void makeCurrent() {
        current.set(this);
    }

    public void putHttpSessionAttribute(String name, Serializable value) {
        httpSessionAttributes.put(name, value);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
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

    /**
     * Clears the current thread's slot whatever context it holds.
     */
    public void unregistry() {
        current.set(null);
    }

    /**
     * Shared by the getParameterAs methods so that a missing or blank parameter always fails the
     * same way, naming the parameter.
     */
    private String getParameterValue(String name) {
        if (isParameterBlankOrNull(name)) {
            throw new IllegalStateException("Parâmetro '" + name + "' não informado na requisição HTTP.");
        }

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

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Sets pendingPrinting to true; only reset clears it again.
     */
    public void hasPendingPrinting() {
        pendingPrinting = true;
    }

    public boolean isPendingPrinting() {
        return pendingPrinting;
    }

    /**
     * Kept in a Set, so adding the same id twice keeps one entry.
     */
    public void addTransactionWithLocalPrint(String transactionId) {
        transactionsWithLocalPrinting.add(transactionId);
    }

    public boolean hasTransactionWithLocalPrint() {
        return !transactionsWithLocalPrinting.isEmpty();
    }

    public Set<String> getTransactionsWithLocalPrinting() {
        return transactionsWithLocalPrinting;
    }

    /**
     * Static form of makeCurrent. It accepts null, which has the same effect as unregistry.
     */
    public static void makeCurrent(ServiceContext ctx) {
        current.set(ctx);
    }

    public void setServiceDataTransformerManager(
            ServiceDataTransformerManager serviceDataTransformerManager) {

        this.serviceTransformerManager = serviceDataTransformerManager;
    }

    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

	public ConversationHandler getConversationHandler() {
		return conversationHandler;
	}

	public void setConversationHandler(ConversationHandler conversationHandler) {
		this.conversationHandler = conversationHandler;
	}

	/**
	 * Runs once from the constructor, so later changes to the request's resourceID parameter are
	 * not seen. It stays null when there is no request.
	 */
	private void configureResourceId()
	{
		if (httpRequest != null)
			resourceId = StringUtils.getEmptyAsNull(httpRequest.getParameter("resourceID"));
	}

	public String getResourceId() {
		return resourceId;
	}
}
