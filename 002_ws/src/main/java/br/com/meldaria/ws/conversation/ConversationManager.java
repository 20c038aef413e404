/*
 * Routes conversation HTTP traffic. registryConversationHandler creates and registers a
 * ConversationHandler when a request carries conversation-id, and processConversationServices
 * answers XConversation.* requests by parsing the XML body and dispatching to the sendSignal,
 * waitSignal or getStateData end-point. Handlers are keyed as session id plus "@" plus
 * conversation id, so polls must come from the same HTTP session that started the conversation.
 * End-points wait up to 60 s for the handler to appear, so a poll may arrive before registration,
 * and a daemon cleaner started on the first registration drops handlers that stay terminated past
 * an idle limit.
 */
package br.com.meldaria.ws.conversation;

import br.com.meldaria.ws.DOMServiceResult;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceResult;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConversationManager {

	/**
	 * Guarded by its own monitor; notifyAll on it wakes waitForConversationHandler and the
	 * cleaner.
	 */
	private Map<String, ConversationHandler> conversationHandlers = new HashMap<String, ConversationHandler>();
	private Map<String, ConversationService> conversationServices = new HashMap<String, ConversationService>();
	private String contextName;
	private Thread tCleaner;

	/**
	 * Keys are the part of serviceName after the first dot.
	 */
	public ConversationManager(String contextName) {
		conversationServices.put("sendSignal", new SendSignalConversationService());
		conversationServices.put("waitSignal", new WaitSignalConversationService());
		conversationServices.put("getStateData", new GetStateDataConversationService());
		this.contextName = contextName;
	}

	/**
	 * Does nothing without conversation-id. An existing handler in any status other than
	 * TERMINATED blocks a new start; a terminated one is marked REMOVED and replaced. The new
	 * handler is built on the calling thread, which becomes its owner.
	 */
	public void registryConversationHandler(final ServiceContext ctx, HttpServletRequest req) {
		String conversationID = StringUtils.getEmptyAsNull(req.getParameter("conversation-id"));
		if (conversationID != null) {
			conversationID = req.getSession().getId() + "@" + conversationID;
			synchronized (conversationHandlers) {
				ConversationHandler hnd = conversationHandlers.get(conversationID);
				if (hnd != null) {
					if (hnd.getStatus() != ConversationHandler.Status.TERMINATED) {
						throw new IllegalStateException(
								"ConversationManager: Conversation-id already running. Cant start a new one.");
					}
					hnd.setStatus(ConversationHandler.Status.REMOVED);
					conversationHandlers.remove(hnd);
				}
				hnd = new ConversationHandler();
				ctx.setConversationHandler(hnd);
				conversationHandlers.put(conversationID, hnd);
				if (tCleaner == null) {
					// Started once per manager and marked daemon so it does not keep the JVM
					// alive.
					tCleaner = new Thread(new CleanerTask(), "Http Conversation cleaner [" + contextName + "]");
					tCleaner.setDaemon(true);
					tCleaner.start();
				}
				// Wakes pollers blocked in waitForConversationHandler on this id.
				conversationHandlers.notifyAll();
			}
		}
	}
	
	public void clearConversationState(final ServiceContext ctx) {
		ConversationHandler hnd = ctx.getConversationHandler();
		if (hnd != null) {
			hnd.resetState();
		}
	}

	/**
	 * Returns null when serviceName lacks the XConversation. prefix, leaving the request to the
	 * caller. Otherwise it always returns a serviceResponse: parse errors and end-point exceptions
	 * are caught and reported as STATUS_ERROR with their message instead of propagating.
	 */
	@SuppressWarnings("unchecked")
	public ServiceResult processConversationServices(HttpServletRequest req) {

		String serviceName = StringUtils.getEmptyAsNull(req.getParameter("serviceName"));
		ServiceResult result = null;

		if (serviceName != null && serviceName.startsWith("XConversation.")) {

			int status = ServiceContext.STATUS_OK;
			String message = null;
			result = new DOMServiceResult();
			Element serviceRespElem = new Element("serviceResponse");
			serviceRespElem.setAttribute("serviceName", serviceName);
			Element responseContentElem = null;

			try {

				String conversationID = StringUtils.getEmptyAsNull(req.getParameter("conversation-id"));
				if (conversationID == null) {
					throw new IllegalStateException("Http URL parameter 'conversation-id' is required");
				}
				conversationID = req.getSession().getId() + "@" + conversationID;

				// "XConversation.waitSignal" gives "waitSignal".
				String endPoint = serviceName.substring(serviceName.indexOf('.') + 1).trim();
				ConversationService cs = conversationServices.get(endPoint);
				if (cs == null) {
					throw new IllegalStateException("Conversation service end-point not found: " + endPoint);
				}

				SAXBuilder saxBuilder = new SAXBuilder();
				saxBuilder.setIgnoringElementContentWhitespace(false);
				// request body comes from the client: do not resolve external entities
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = saxBuilder.build(req.getInputStream());
				// Only the requestBody child is required; the root element's own name is not
				// checked.
				Element requestBodyElem = doc.getRootElement().getChild("requestBody");
				if (requestBodyElem == null) {
					throw new IllegalStateException("Element 'requestBody' not found");
				}
				
				responseContentElem = cs.process(requestBodyElem, conversationID);

			} catch (Throwable e) {
				status = ServiceContext.STATUS_ERROR;
				message = e.getMessage();
			}

			serviceRespElem.setAttribute("status", String.valueOf(status));
			serviceRespElem.setAttribute("pendingPrinting", "false");
			
			if (responseContentElem != null) {
				Element responseBodyElem = new Element("responseBody");
				responseBodyElem.addContent(responseContentElem);
				serviceRespElem.addContent(responseBodyElem);
			}
			
			// The message is sent Base64-encoded inside CDATA.
			if (message != null && !message.isEmpty()) {
				Element statusMessageElement = new Element("statusMessage");
				statusMessageElement.addContent(buildCData(message));
				serviceRespElem.addContent(statusMessageElement);
			}

			((DOMServiceResult) result).addContent(serviceRespElem);
		}

		return result;
	}

	/**
	 * Characters outside ISO-8859-1 are replaced during getBytes before the Base64 step.
	 */
	private CDATA buildCData(String msg) {
		try {
			return new CDATA(Base64Impl.encode(msg.getBytes("ISO-8859-1")));
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Polls every 200 ms and gives up after 60000 ms; the timeout exception is itself wrapped
	 * again by the catch below.
	 */
	private ConversationHandler waitForConversationHandler(String id) {
		try {
			synchronized (conversationHandlers) {
				ConversationHandler hnd;
				long start = System.currentTimeMillis();
				while ((hnd = conversationHandlers.get(id)) == null) {
					if ((System.currentTimeMillis() - start) > 60000) {
						throw new IllegalStateException("Timeout waiting for conversation id " + id);
					}
					conversationHandlers.wait(200);
				}
				return hnd;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private interface ConversationService {

		Element process(Element requestBody, String conversationId);

	}

	/**
	 * sig_kill interrupts the owner thread, sig_terminate forces TERMINATED, and any other name is
	 * queued with its data for the conversation to read. Nothing is delivered unless the handler
	 * is RUNNING, but the status block is returned either way.
	 */
	private class SendSignalConversationService implements ConversationService {

		public Element process(Element requestBody, String conversationId) {

			ConversationHandler hnd = waitForConversationHandler(conversationId);
			Element sendElem = requestBody.getChild("send");
			Element result = new Element("signal-result");
			boolean signalDelivered = false;

			if (hnd.getStatus() == ConversationHandler.Status.RUNNING) {
				String sigName = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(sendElem, "signal"));
				if (sigName == null) {
					throw new IllegalStateException("Element 'signal' is empty or not found");
				}
				if ("sig_kill".equals(sigName)) {
					hnd.sigKill();
					signalDelivered = true;
				} else if ("sig_terminate".equals(sigName)) {
					hnd.forceTerminate();
					signalDelivered = true;
				} else {
					signalDelivered = sendSignal(hnd, sigName, sendElem);
				}
			}

			XMLUtils.addContentElement(result, "status", String.valueOf(hnd.getStatus()));
			XMLUtils.addContentElement(result, "exit-code", String.valueOf(hnd.getExitCode()));
			XMLUtils.addContentElement(result, "delivered", String.valueOf(signalDelivered));
			XMLUtils.addContentElement(result, "creation-time", String.valueOf(hnd.getCreationTime()));
			XMLUtils.addContentElement(result, "owner-thread", hnd.getOwnerThread());

			return result;
		}

	}

	/**
	 * Optionally sends send-signal-before first, reusing the same data child, then blocks on the
	 * service mailbox and reports how long it waited.
	 */
	private class WaitSignalConversationService implements ConversationService {

		public Element process(Element requestBody, String conversationId) {

			ConversationHandler hnd = waitForConversationHandler(conversationId);
			boolean signalReceived = false;
			Element result = new Element("signal-result");
			Map<String, Object> signalData = null;
			long timeWaiting = 0;
			String sigNameReceived = null;

			if (hnd.getStatus() == ConversationHandler.Status.RUNNING) {
				Element waitElem = requestBody.getChild("wait");

				String sigName = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(waitElem, "signal"));
				if (sigName == null) {
					throw new IllegalStateException("Element 'signal' is empty or not found");
				}

				String sigNameToSendBefore = StringUtils
						.getEmptyAsNull(XMLUtils.getContentChildAsString(waitElem, "send-signal-before"));
				if (sigNameToSendBefore != null) {
					sendSignal(hnd, sigNameToSendBefore, waitElem);
				}

				// A missing timeout becomes 0, meaning no limit; fractions are truncated by
				// longValue.
				BigDecimal timeout = XMLUtils.getContentChildAsBigDecimal(waitElem, "timeout");
				long start = System.currentTimeMillis();
				ConversationSignal sig = hnd.aceptSignalFromService(sigName, timeout == null ? 0 : timeout.longValue());
				timeWaiting = System.currentTimeMillis() - start;

				if (sig != null) {
					signalReceived = true;
					signalData = sig.getAllData();
					sigNameReceived = sig.getName();
				}
			}

			XMLUtils.addContentElement(result, "status", String.valueOf(hnd.getStatus()));
			XMLUtils.addContentElement(result, "exit-code", String.valueOf(hnd.getExitCode()));
			XMLUtils.addContentElement(result, "received", String.valueOf(signalReceived));
			XMLUtils.addContentElement(result, "name", sigNameReceived == null ? "" : sigNameReceived);
			XMLUtils.addContentElement(result, "time-waiting", String.valueOf(timeWaiting));
			XMLUtils.addContentElement(result, "creation-time", String.valueOf(hnd.getCreationTime()));
			XMLUtils.addContentElement(result, "owner-thread", hnd.getOwnerThread());
			// Dates are formatted as yyyy-MM-dd HH:mm:ss, nulls become an empty string, and other
			// values use toString.
			if (signalData != null && !signalData.isEmpty()) {
				Element dataElem = new Element("data");
				result.addContent(dataElem);
				String name;
				Object value;
				String asString;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Iterator<Map.Entry<String, Object>> ite = signalData.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<String, Object> entry = ite.next();
					name = entry.getKey();
					value = entry.getValue();
					asString = "";
					if (value != null) {
						if (value instanceof Date) {
							asString = sdf.format(value);
						} else {
							asString = value.toString();
						}
					}
					XMLUtils.addContentElement(dataElem, name, asString);
				}
			}

			return result;
		}

	}

	/**
	 * Without last-update-timestamp the data is always returned. With it, the call long-polls for
	 * up to wait-timeout ms (0 or absent means no limit) and sends data only if modified. For
	 * example, sending 1000 after a save at 1500 returns modified true with timestamp 1500, and
	 * the client echoes 1500 on its next call.
	 */
	@SuppressWarnings("unchecked")
	private class GetStateDataConversationService implements ConversationService {

		public Element process(Element requestBody, String conversationId) {

			ConversationHandler hnd = waitForConversationHandler(conversationId);
			BigDecimal lastUpdateTimestamp = null;
			long waitTimeout = 0;
			Element stateElem = requestBody.getChild("state");
			if (stateElem != null) {
				lastUpdateTimestamp = XMLUtils.getContentChildAsBigDecimal(stateElem, "last-update-timestamp");
				waitTimeout = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(stateElem, "wait-timeout")).longValue();
			}

			Element result = new Element("state-result");
			XMLUtils.addContentElement(result, "status", String.valueOf(hnd.getStatus()));
			XMLUtils.addContentElement(result, "exit-code", String.valueOf(hnd.getExitCode()));
			XMLUtils.addContentElement(result, "creation-time", String.valueOf(hnd.getCreationTime()));
			XMLUtils.addContentElement(result, "owner-thread", hnd.getOwnerThread());

			String name;
			Object value;
			String asString;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			boolean modifiedSinceLastCall = true;
			if (lastUpdateTimestamp != null) {
				modifiedSinceLastCall = hnd.waitForStateUpdate(lastUpdateTimestamp.longValue(), waitTimeout);
			}
			// The snapshot is taken after the wait, so the returned data and timestamp belong
			// together.
			ConversationHandler.StateData sd = hnd.getStateData();
			
			XMLUtils.addContentElement(result, "last-update-timestamp", String.valueOf(sd.currentUpdateTimestamp));
			XMLUtils.addContentElement(result, "modified", String.valueOf(modifiedSinceLastCall));

			if (modifiedSinceLastCall) {
				Element dataElem = new Element("data");
				result.addContent(dataElem);
				Iterator<Map.Entry<String, Object>> ite = sd.getAll().entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<String, Object> entry = ite.next();
					name = entry.getKey();
					value = entry.getValue();
					asString = "";
					if (value != null) {
						if (value instanceof Date) {
							asString = sdf.format(value);
						} else {
							asString = value.toString();
						}
					}
					XMLUtils.addContentElement(dataElem, name, asString);
				}
			}

			return result;
		}

	}

	/**
	 * Each child of data becomes an entry named after its element, converted by the type
	 * attribute: X gives the child elements, T a timestamp, D a date, N a BigDecimal with commas
	 * turned into dots ("12,5" becomes 12.5), and S or no type the raw text. Unknown types and
	 * parse failures become IllegalStateException. Returns whether the signal was queued, which
	 * happens only while RUNNING.
	 */
	private boolean sendSignal(ConversationHandler hnd, String sigName, Element parentElem) {

		ConversationSignal cs = new ConversationSignal(sigName);
		Element sigDataElem = parentElem.getChild("data");
		if (sigDataElem != null) {
			@SuppressWarnings("unchecked")
			List<Element> lElems = sigDataElem.getChildren();
			SimpleDateFormat tsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat dsdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				String type;
				Object value = null;
				for (Element itemElem : lElems) {
					type = XMLUtils.getAttributeAsString(itemElem, "type");
					// X is handled before reading text, so child elements are kept even when the
					// element has no text.
					if ("X".equalsIgnoreCase(type)) {
						value = itemElem.getChildren();
					} else {
						value = XMLUtils.getContentAsString(itemElem);
						if (value != null) {
							if (type != null && !"S".equalsIgnoreCase(type)) {
								if ("T".equalsIgnoreCase(type)) {
									value = tsdf.parse((String) value);
								} else if ("D".equalsIgnoreCase(type)) {
									value = dsdf.parse((String) value);
								} else if ("N".equalsIgnoreCase(type)) {
									value = new BigDecimal(((String) value).replaceAll(",", "."));
								} else if ("X".equalsIgnoreCase(type)) {
									value = itemElem.getChildren();
								} else {
									throw new IllegalStateException("Unknown signal data type: " + type);
								}
							}
						}
					}
					cs.putData(itemElem.getName(), value);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Erro procession 'data' element: " + e.getMessage());
			}
		}

		if (hnd.getStatus() == ConversationHandler.Status.RUNNING) {
			hnd.sendServiceSignal(cs);
			return true;
		}

		return false;
	}

	/**
	 * Sweeps every idleLimit/2 ms (the default 600000 gives 300000), removing TERMINATED handlers
	 * whose endTime is older than the limit; other statuses stay. While the map is empty it waits
	 * in 1 s steps without sweeping.
	 */
	private class CleanerTask implements Runnable {

		public void run() {
			try {
				long idleLimit = Long
						.parseLong(System.getProperty("httpbroker.conversation.idle.limit", "600000"));
				long sleepTime = idleLimit / 2;
				Iterator<Map.Entry<String, ConversationHandler>> ite;
				Map.Entry<String, ConversationHandler> entry;
				ConversationHandler hnd;
				long now;
				while (!Thread.currentThread().isInterrupted()) {
					synchronized (conversationHandlers) {
						while (conversationHandlers.isEmpty()) {
							conversationHandlers.wait(1000);
						}
						now = System.currentTimeMillis();
						ite = conversationHandlers.entrySet().iterator();
						while (ite.hasNext()) {
							entry = ite.next();
							hnd = entry.getValue();
							if (hnd.getStatus() == ConversationHandler.Status.TERMINATED) {
								if ((now - hnd.getEndTime()) > idleLimit) {
									ite.remove();
								}
							}
						}
						conversationHandlers.notifyAll();
					}
					Thread.sleep(sleepTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
