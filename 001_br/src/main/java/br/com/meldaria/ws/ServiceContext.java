/*
 * Carries the state of one service call built from an HTTP request: the request body read lazily
 * as XML or JSON, the response body element, status, attributes, client events, headers and
 * printing bookkeeping. makeCurrent and unregistry bind a context to the calling thread, and a new
 * context takes over the stamper of the one already current there. getRequestBody and
 * getJsonRequestBody both read from getRequestInputStream and cache what they parse. Turning a
 * JSON request into XML goes through the "json2xml" transformer.
 */
package br.com.meldaria.ws;

import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.gateway.Stamper;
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
   * Values for status: the constructor and reset set STATUS_OK, and the other codes arrive only
   * through setStatus.
   */
  public static final int STATUS_ERROR = 0;
  public static final int STATUS_OK = 1;
  public static final int STATUS_INFO = 2;
  public static final int STATUS_TIMEOUT = 3;
  public static final int STATUS_SERVICE_CANCELED = 4;
  public static final int STATUS_ERROR_BUSINESS = 5;
  public static final int STATUS_ERROR_TROUBLEEXCEPTION = 6;
  /**
   * Per-thread current context set by makeCurrent and read by getCurrent; unlike the stamper
   * holder below, child threads do not inherit it.
   */
  private static ThreadLocal current = new ThreadLocal();
  private static InheritableThreadLocal<Stamper> inheritableThreadLocalStamper = new InheritableThreadLocal<Stamper>();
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
  private String transactionId;
  private JsonObject jsonResponse;
  private JsonObject jsonRequest;
  private boolean pendingPrinting;
  private Set<String> transactionsWithLocalPrinting;
  private ServiceDataTransformerManager serviceTransformerManager;
  /**
   * Cache of event names the client registered, built on the first clientEventIsRegistered call;
   * null means not built yet.
   */
  private Map<String, Element> mapClientEventListed = null;
  private Map<String, String> headers;
  private ConversationHandler conversationHandler;
  private String resourceId;
  private boolean silentlyCanceled;
  private Stamper stamper;

  /**
   * httpRequest may be null; the request-reading methods then return null or false, and the typed
   * parameter getters throw.
   */
  public ServiceContext(HttpServletRequest httpRequest) {
    this.httpRequest = httpRequest;
    // reset() also returns the status to this value.
    this.status = STATUS_OK;
    this.bodyElement = new Element("responseBody");
    this.attributes = new HashMap();
    this.httpSessionAttributes = new HashMap();
    this.clientEventsById = new HashMap();
    this.transactionId = UIDGenerator.getNextID();
    this.pendingPrinting = false;
    this.transactionsWithLocalPrinting =  new HashSet<>();
    this.headers = new HashMap<>();

    // Must run after httpRequest is assigned, since it reads the resourceID parameter.
    configureResourceId();

    // The context still current on this thread passes on its stamper. Because getStamper creates
    // one on demand, an old context without one gains a stamper here, and both contexts then share
    // that instance.
    ServiceContext ctxold = getCurrent();
    if (ctxold != null && ctxold.getStamper() != null) {
      this.stamper = ctxold.getStamper();
    }
  }

  /**
   * Only records the flag; reset leaves it set.
   */
  public void cancelSilently() {
    this.silentlyCanceled = true;
  }

  public boolean wasSilentlyCanceled() {
    return silentlyCanceled;
  }

  public void setRequestBody(Element requestBody) {
    this.requestBody = requestBody;
  }

  public void setJsonRequestBody(JsonObject requestBody) {
    this.jsonRequest = requestBody;
  }

  /**
   * HttpServletRequest.getSession() creates a session when none exists, so this call can start
   * one.
   */
  public String getHttpSessionId() {
    HttpSession session = this.httpRequest != null ? this.httpRequest.getSession() : null;
    return session != null ? session.getId() : null;
  }

  public void setStamper(Stamper stamper) {
    this.stamper = stamper;
  }

  /**
   * Creates a stamper on first use, so this never returns null.
   */
  public Stamper getStamper() {
    if (stamper == null) {
      stamper = new Stamper();
    }
    return stamper;
  }


  /**
   * Builds the name cache once: first from the "v3:registeredEventListeners" attribute, else from
   * the request body's clientEventList, and later changes to either are not seen. Reading the body
   * can throw the parsing errors of getRequestBody or getJsonRequestBody.
   */
  public boolean clientEventIsRegistered(String id) {
    if (this.mapClientEventListed == null) {
      processContextAttributeClientEvents();
    }

    if (this.mapClientEventListed == null) {
      this.mapClientEventListed = new HashMap<>();

      // JSON bodies list names as entries of the clientEventList.clientEvent array, each name in
      // its "$" member; an element is built per name so both paths store the same kind of value.
      if (this.isJsonRequest()) {
        JsonObject reqBody = this.getJsonRequestBody();
        if (reqBody != null && reqBody.has("clientEventList"))  {
          JsonObject clientEventList = (JsonObject)reqBody.get("clientEventList");
          if (clientEventList.has("clientEvent")) {
            for (JsonElement clientEvent: clientEventList.get("clientEvent").getAsJsonArray())  {
              String clientEventName = ((JsonObject) clientEvent).get("$").getAsString();
              // A repeated name keeps its first entry, so two clientEvent entries named "a" yield
              // one key.
              if (!mapClientEventListed.containsKey(clientEventName)) {
                mapClientEventListed.put(clientEventName, new Element("clientEvent").addContent(clientEventName));
              }
            }
          }
        }
      } else {
        // In XML the name is the text of each clientEventList child, whatever that child element
        // is called.
        Element reqBody = this.getRequestBody();
        Element clientEventListElement = null;
        if (reqBody != null) {
          clientEventListElement = reqBody.getChild("clientEventList");
        }

        if (clientEventListElement != null) {
          List<Element> clientEventList = clientEventListElement.getChildren();
          for (Element clientEventReg : clientEventList) {
            if (!this.mapClientEventListed.containsKey(clientEventReg.getText())) {
              this.mapClientEventListed.put(clientEventReg.getText(), clientEventReg);
            }
          }
        }
      }
    }
    // With no attribute and no clientEventList the cache is empty, so every id answers false.
    return this.mapClientEventListed.containsKey(id);
  }

  /**
   * Leaves the cache null when the attribute is absent so the caller falls back to the body; an
   * empty list instead yields an empty cache and the body is never consulted.
   */
  private void processContextAttributeClientEvents() {
    if (this.mapClientEventListed != null) {
      return;
    }

    Object registredEventListeners = this.attributes.get("v3:registeredEventListeners");
    if (registredEventListeners == null) { // registredEventListeners will be: List<String>
      return;
    }

    // Any value that is not a List fails here with ClassCastException.
    List<String> registredEventListenersList = (List<String>)registredEventListeners;

    this.mapClientEventListed = new HashMap<>();

    for (String registeredEventName : registredEventListenersList) {
      this.mapClientEventListed.put(registeredEventName,
        new Element("clientEvent").addContent(registeredEventName));
    }

  }

  /**
   * True when every event added through addClientEvent was registered by the client, and also true
   * when none was added.
   */
  public boolean clientEventAllIsRegistered() {
    if (this.clientEventsById != null) {
      Iterator<Map.Entry<String, Element>> it = this.clientEventsById.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<String, Element> entry = it.next();
        if (!clientEventIsRegistered(entry.getKey())) {
          return false;
        }
      }
    }

    return true;

  }

  public void addClientEvent(String eventId, Element eventContent) {
    this.clientEventsById.put(eventId, eventContent);
  }

  /**
   * Keeps attributes, request bodies, headers, the transaction id, responseData, jsonResponse,
   * streamedResult and the silent-cancel flag.
   */
  public void reset() {
    this.clientEventsById.clear();
    this.bodyElement.removeContent();
    this.pendingPrinting = false;
    this.statusMessage = null;
    this.status = STATUS_OK;

    if (this.transactionsWithLocalPrinting != null) {
      this.transactionsWithLocalPrinting.clear();
    }
  }

  public void setTempFolder(File f) {
    this.tempFolder = f;
  }

  public Map<String, Element> getClientEvents() {
    return this.clientEventsById;
  }

  public File getTempFolder() {
    return this.tempFolder;
  }

  /**
   * Goes to the live HTTP session, which getSession() creates if needed; the httpSessionAttributes
   * map is separate and not consulted.
   */
  public Object getRequestSessionAttribute(String name) {
    return this.httpRequest != null ? this.httpRequest.getSession().getAttribute(name)
        : null;
  }

  public Object removeRequestSessionAttribute(String name) {
    // Read before removal so the former value is returned.
    Object value = getRequestSessionAttribute(name);
    if (this.httpRequest != null)
      this.httpRequest.getSession().removeAttribute(name);
    return value;
  }

  public Object getAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * Null on a thread where no context was made current, or after unregistry.
   */
  public static ServiceContext getCurrent() {
    return (ServiceContext) current.get();
  }

  public Object getAutentication() {
    return this.autentication;
  }

  public Element getBodyElement() {
    return this.bodyElement;
  }

  public void setJsonResponse(JsonObject jsonResponse) {
    this.jsonResponse = jsonResponse;
  }

  public JsonObject getJsonResponse() {
    return this.jsonResponse;
  }


  public HttpServletRequest getHttpRequest() {
    return this.httpRequest;
  }

  public ServletContext getServletContext() {
    return this.httpRequest != null ? this.httpRequest.getSession()
        .getServletContext() : null;
  }

  public Map getHttpSessionAttributes() {
    return this.httpSessionAttributes;
  }

  /**
   * Blank or missing parameters throw IllegalStateException from getParameterValue; a non-numeric
   * value such as "1,5" throws NumberFormatException.
   */
  public BigDecimal getParameterAsBigDecimal(String name) {
    return new BigDecimal(getParameterValue(name));
  }

  /**
   * Only "true" in any letter case gives TRUE; "yes" or "1" give FALSE, while a blank value
   * throws.
   */
  public Boolean getParameterAsBoolean(String name) {
    return Boolean.valueOf(getParameterValue(name));
  }

  public String getParameterAsString(String name) {
    return getParameterValue(name);
  }

  /**
   * Expects day/month/year. Any failure, including a missing parameter, is rethrown as
   * IllegalArgumentException with the original as cause.
   */
  public Timestamp getParameterAsTimestamp(String name) {
    try {
      // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the following
      // month instead of failing.
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
      return new Timestamp(df.parse(getParameterValue(name)).getTime());
    } catch (Exception e) {
      IllegalArgumentException error = new IllegalArgumentException(e.getMessage());
      error.initCause(e);
      throw error;
    }
  }

  public InputStream getRequestInputStream() throws IOException {
    if (this.httpRequest == null)
      return null;

    // A plain xmlRequestBody parameter wins; xmlRequestBodyB64 is decoded only when it is absent.
    String xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(this.httpRequest.getParameter("xmlRequestBody"));
    if (xmlRequestBodyAsParameter == null) {
      xmlRequestBodyAsParameter = StringUtils.getEmptyAsNull(this.httpRequest.getParameter("xmlRequestBodyB64"));
      if (xmlRequestBodyAsParameter != null) {
        // Decoding and re-encoding with ISO-8859-1 maps each byte to one char and back, so the
        // decoded bytes reach the stream unchanged.
        xmlRequestBodyAsParameter = new String(Base64Impl.decode(xmlRequestBodyAsParameter), "ISO-8859-1");
      }
    }

    // A stream stored under this request attribute takes precedence over both parameters and the
    // servlet stream.
    InputStream in = (InputStream) this.httpRequest.getAttribute("HttpServiceBroker.body.inputStream");
    if (in == null) {
      if (xmlRequestBodyAsParameter == null) {
        in = this.httpRequest.getInputStream();
      } else {
        in = new ByteArrayInputStream(xmlRequestBodyAsParameter.getBytes("ISO-8859-1"));
      }
    } else if (in.markSupported()) {
      // Rewinds to the mark so a later caller reads the body again from the marked position; a
      // stream without mark support is returned as is.
      in.reset();
    }
    return in;
  }

  /**
   * Requires outputType to be exactly "json", case-sensitive; without a request this is false.
   */
  public boolean isJsonRequest() {
    return this.httpRequest != null && "json".equals(this.httpRequest.getParameter("outputType"));
  }

  /**
   * Parses once and caches, and setRequestBody preempts parsing. Every failure, on the JSON path
   * too, surfaces as IllegalArgumentException mentioning XML, with the original as cause.
   */
  public Element getRequestBody() {
    if ((this.httpRequest != null) && (this.requestBody == null)) {
      try {
        InputStream in = getRequestInputStream();
        if (isJsonRequest()) {
          // JSON-to-XML conversion is refused when preventTransform is exactly "true".
          if ("true".equals(this.httpRequest.getParameter("preventTransform"))) {
            throw new IllegalStateException("Erro ao processar requisição HTTP. Não é possível transformar um json em XML quando o parâmetro 'preventTransform' está ligado.");
          }

          // setServiceDataTransformerManager must have been called before a JSON request body is
          // read as XML.
          ServiceDataTransformer transformer = this.serviceTransformerManager.getTransformer("json2xml");
          if (transformer == null) {
            throw new IllegalStateException("ServiceDataTransformer para o tipo json2xml" +
              "não foi definido nesta sessão.");
          }

          this.requestBody = (Element) transformer.transformRequest(getServiceName(), getJsonRequestBody());
        } else {
          SAXBuilder saxBuilder = new SAXBuilder();
          saxBuilder.setIgnoringElementContentWhitespace(false);
          // With this feature the parser rejects any document that declares a DOCTYPE.
          saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

          // A plain xmlRequestBody parameter, also when the broker cached its bytes, is already text,
          // so it is parsed as characters.
          String plainBody = StringUtils.getEmptyAsNull(this.httpRequest.getParameter("xmlRequestBody"));
          Document doc = plainBody != null ? saxBuilder.build(new StringReader(plainBody)) : saxBuilder.build(in);
          // Only the root's requestBody child is kept; when the root has none the result is null,
          // and the next call parses again.
          this.requestBody = doc.getRootElement().getChild("requestBody");
        }
      } catch (Exception e) {
        IllegalArgumentException error = new IllegalArgumentException("Erro ao processar requisição HTTP. Verifique se o formato de envio é XML.");
        error.initCause(e);
        throw error;
      }
    }

    return this.requestBody;
  }
  /**
   * Reads the whole stream into memory, decodes it as UTF-8 and caches the object under the
   * top-level "requestBody" key. For {"requestBody":{"a":1}} it returns {"a":1}; an empty payload,
   * a non-object root or {"requestBody":[]} fails, and each error is rethrown as
   * IllegalArgumentException.
   */
  public JsonObject getJsonRequestBody() {
    if ((this.httpRequest != null) && (this.jsonRequest == null)) {
      try {
        InputStream in = getRequestInputStream();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readen = 0;
        // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it does
        // not return 0.
        while ((readen = in.read(buf)) > 0) {
          out.write(buf, 0, readen);
        }

        out.flush();
        String strJson = new String(out.toByteArray(), "UTF-8");
        if (strJson.length() == 0 )  {
          throw new IllegalStateException("Payload vazio para uma requisição json");
        }
        JsonElement result = new JsonParser().parse(strJson);
        if (!(result instanceof JsonObject))  {
          // The raw payload is printed to standard output before failing.
          System.out.println("Erro ao fazer parse de json:\n[" + strJson + "]");
          throw new IllegalStateException("Payload em uma requisição de json com formato inválido.");
        }
        JsonElement reqBodyJson = ((JsonObject)result).get("requestBody");
        if (!(reqBodyJson instanceof JsonObject))   {
          System.out.println("Erro ao fazer parse de json:\n[" + strJson + "]");
          throw new IllegalStateException("Payload em json não possui um 'requestBody'.");
        }

        this.jsonRequest = (JsonObject) reqBodyJson;
      } catch (Exception e) {
        IllegalArgumentException error = new IllegalArgumentException("Erro ao processar requisição HTTP. Verifique se o formato de envio é JSON.");
        error.initCause(e);
        throw error;
      }
    }
    return this.jsonRequest;
  }


  public Object getResponseData() {
    return this.responseData;
  }

  public String getServiceName() {
    return this.httpRequest != null ? this.httpRequest.getParameter("serviceName") : null;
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

  /**
   * Also true when there is no request, which makes the typed getters throw.
   */
  public boolean isParameterBlankOrNull(String name) {
    return (this.httpRequest == null)
        || (StringUtils.getEmptyAsNull(this.httpRequest.getParameter(name)) == null);
  }

  public Element removeClientEvent(String eventId) {
    return this.clientEventsById.remove(eventId);
  }

  public void removeAllClientEvent() {
    this.clientEventsById.clear();
  }

  /**
   * Binds this context to the calling thread only, so each thread needs its own call.
   */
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

  /**
   * Contexts created afterwards on this thread start without an inherited stamper.
   */
  public void unregistry() {
    current.set(null);
  }

  /**
   * Only non-blank values pass; a missing or blank one throws IllegalStateException naming the
   * parameter.
   */
  private String getParameterValue(String name) {
    if (isParameterBlankOrNull(name)) {
      throw new IllegalStateException("Parâmetro '" + name
          + "' não informado na requisição HTTP.");
    }
    return this.httpRequest.getParameter(name);
  }

  public void setRetryOnError(boolean retryOnError) {
    this.retryOnError = retryOnError;
  }

  public boolean isRetryOnError() {
    return this.retryOnError;
  }

  public int getSleepBetweenRetries() {
    return this.sleepBetweenRetries;
  }

  public void setSleepBetweenRetries(int sleepBetweenRetries) {
    this.sleepBetweenRetries = sleepBetweenRetries;
  }

  public ByteArrayOutputStream getStreamedResult() {
    return this.streamedResult;
  }

  public void setStreamedResult(ByteArrayOutputStream streamedResult) {
    this.streamedResult = streamedResult;
  }

  public String getTransactionId() {
    return this.transactionId;
  }

  /**
   * Sets pendingPrinting to true; only reset clears it.
   */
  public void hasPendingPrinting() {
    this.pendingPrinting = true;
  }

  public boolean isPendingPrinting() {
    return this.pendingPrinting;
  }

  /**
   * Kept in a set, so adding the same id twice records it once.
   */
  public void addTransactionWithLocalPrint(String transactionId) {
    this.transactionsWithLocalPrinting.add(transactionId);
  }

  public boolean hasTransactionWithLocalPrint() {
    return !this.transactionsWithLocalPrinting.isEmpty();
  }

  /**
   * Returns the live set, so changes by callers alter this context.
   */
  public Set<String> getTransactionsWithLocalPrinting() {
    return this.transactionsWithLocalPrinting;
  }

  public void setServiceDataTransformerManager(ServiceDataTransformerManager serviceDataTransformerManager) {
    this.serviceTransformerManager = serviceDataTransformerManager;
  }

  public void addHeader(String name, String value) {
    this.headers.put(name, value);
  }
  public Map<String, String> getHeaders() {
    return this.headers;
  }

  public ConversationHandler getConversationHandler() {
    return conversationHandler;
  }

  public void setConversationHandler(ConversationHandler conversationHandler) {
    this.conversationHandler = conversationHandler;
  }


  /**
   * Read once at construction; a null request leaves resourceId null.
   */
  private void configureResourceId() {
    if (httpRequest != null) {
      resourceId = StringUtils.getEmptyAsNull(httpRequest.getParameter("resourceID"));
    }
  }

  public String getResourceId() {
    return resourceId;
  }

  /**
   * Accepts null, which has the same effect as unregistry.
   */
  public static void makeCurrent(ServiceContext ctx) {
    current.set(ctx);
  }


  /**
   * Shared by all contexts, and this class never sets or reads it. A value set on it passes to
   * threads created afterwards by the setting thread.
   */
  public static InheritableThreadLocal<Stamper> getInheritableThreadLocalStamper() {
    return inheritableThreadLocalStamper;
  }
}
