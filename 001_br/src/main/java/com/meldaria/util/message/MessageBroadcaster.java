package com.meldaria.util.message;

import br.com.meldaria.util.concurrent.LazyReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**Esta classe centraliza o envio e recebimento de mensagens*/
public class MessageBroadcaster {
	/**Mantem os dominios de transmissao cadastrados*/
	private Map<String, MessageDomain> domains = new ConcurrentHashMap<String, MessageDomain>();
	/**A classe e singleton. Este objeto mantem a referencia para a instancia*/
	private static LazyReference<MessageBroadcaster> singleton = new LazyReference<MessageBroadcaster>(MessageBroadcaster.class) {
		// Built on first getSingleton call, so the broadcaster and its map exist only once
		// messaging is used.
		protected MessageBroadcaster create() throws Exception {
			return new MessageBroadcaster();
		}
	};

	private MessageBroadcaster(){}

	/**Retorna a instancia Singleton da classe*/
	public static MessageBroadcaster getSingleton() {
		return singleton.get();
	}

	/**Testa se um dominio possui receptores cadastrados*/
	public boolean hasReceivers(String domain) {
		// True once any receiver was ever added to the domain; domains are never removed, even
		// after every receiver is collected.
		return domains.containsKey(domain);
	}

	/**Testa se um receptor, para um dominio, possui receptores cadastrados*/
	public boolean hasReceivers(String domain, String id) {
		MessageDomain md = null;
		md = domains.get(domain);
		if (md == null) return false;
		else if(md != null) return md.receiversById.containsKey(id);
		else return false;
	}

	/**Adiciona um receptor a um dominio, atrelado a um identificador*/
	public void addReceiver(String domain, String id, MessageReceiver rcvr) {
		MessageDomain md = null;
		// Lock on the map so two threads adding the first receiver of a domain share one
		// MessageDomain instead of each putting its own.
		synchronized (domains) {
			md = domains.get(domain);
			if (md == null) domains.put(domain, md = new MessageDomain());
		}
		// Lock per domain so the single-reference to list promotion below is not lost when two
		// threads add under the same id.
		synchronized (md) {
			Object currentReceiver = md.receiversById.get(id);
			// A slot holds either one WeakReference or a Collection of them; the single form
			// avoids a list for the common one-receiver case.
			if (currentReceiver == null) {
				// Weak references mean the broadcaster never keeps a receiver alive; the caller
				// must hold a strong reference or delivery silently stops.
				md.receiversById.put(id, new WeakReference(rcvr));
			} else if (currentReceiver instanceof Collection) {
				((Collection)currentReceiver).add(new WeakReference(rcvr));
			} else {
				Collection<WeakReference<MessageReceiver>> receivers = new CopyOnWriteArrayList<WeakReference<MessageReceiver>>();
				receivers.add((WeakReference)currentReceiver);
				receivers.add(new WeakReference(rcvr));
				md.receiversById.put(id, receivers);
			}
		}
	}

	/**Envia uma mensagem. Todo receptor que estiver associado ao dominio e identificador da mensagem
	 * ser notificado*/
	public void sendMessage(Message msg) {
		// Runs without locks; an unknown domain or id simply drops the message, and collected
		// receivers are skipped, not removed.
		MessageDomain md = domains.get(msg.getDomain());
		if (md != null) {
			Object receiver = md.receiversById.get(msg.getId());
			if (receiver != null) {
				MessageReceiver mr;
				if (receiver instanceof WeakReference) {
					mr = (MessageReceiver)((WeakReference)receiver).get();
					if (mr != null) mr.receive(msg);
				} else {
					// A copy-on-write list, so an addReceiver on the same id during delivery is safe.
					for (WeakReference<MessageReceiver> wr : (Collection<WeakReference<MessageReceiver>>)receiver) {
						mr = wr.get();
						if (mr != null) mr.receive(msg);
					}
				}
			}
		}
	}

	/**Esta classe representa um dominio de transmissao*/
	private static class MessageDomain {
		/**Os receptores associados a um identificador sao mantidos atraves desta variavel*/
		private Map<String, Object> receiversById = new ConcurrentHashMap<String, Object>();
	}
}
