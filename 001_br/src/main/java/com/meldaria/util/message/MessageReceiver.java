package com.meldaria.util.message;

/**Todo objeto que for receber mensagens via {@link MessageBroadcaster} deve implementar esta interface*/
public interface MessageReceiver {
	/**Este metodo e invocado para entregar uma mensagem ao receptor*/
	public void receive(Message msg);
}
