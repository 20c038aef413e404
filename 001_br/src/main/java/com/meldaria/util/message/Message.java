package com.meldaria.util.message;

/**Esta classe representa a mensagem a ser transmitida*/
public class Message {
	/**Identificador do objeto que recebera a mensagem*/
	private String id;
	/**Identificador do canal de transmissao*/
	private String domain;
	/**Conteudo da mensagem*/
	private Object data;
	/**Identificador de quem enviou atraves do MessageBroadcaster*/
	private Object sender;
	/**Construtor da mensagem com os dados minimos para seu funcionamento
	@param domain Identificador do canal de transmissao
	@param id Identificador do objeto que devera receber
	@param data Conteudo da mensagem
	@param sender Identificador de quem envia a mensagem*/
	public Message(String domain, String id, Object data, Object sender) {
		// No field is checked for null here; MessageBroadcaster looks up by domain and id, so both
		// are expected to be set.
		this.domain = domain;
		this.id = id;
		this.data = data;
		this.sender = sender;
	}

	/**Retorna o identificador do objeto que deve receber a mensagem*/
	public String getId() {
		return id;
	}

	/**Retorna o identificador do canal de transmissao*/
	public String getDomain() {
		return domain;
	}

	/**Retorna o identificador de quem enviou a mensagem*/
	public Object getSender() {
		return sender;
	}

	/**Retorna o conteudo da mensagem*/
	public Object getData() {
		return data;
	}
	
	/**Interface que pode ser utilizada para o receptor responder a mensagem*/
	public static interface Result {
		/**Este metodo serve para enviar a resposta da mensagem*/
		public void send(Object resp);
	}
}
