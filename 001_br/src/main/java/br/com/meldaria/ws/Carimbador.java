package br.com.meldaria.ws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Carimbador implements Serializable {
	private static final long	serialVersionUID	= 1L;

	//a lista "pilha" representa a pilha de execucoes do serviço
	private List<String> pilha = new ArrayList<>();
	
	private Boolean usaCarimbador = Boolean.FALSE;
	
	@Override
	public String toString() {
		return "Pilha [valores =" + pilha + "]";
	}

	public Carimbador(HttpServletRequest httpRequest) {
		//verifica se a propriedade está habilitada
		if (System.getProperty("carimbador.usa","X").equals("S")) {
			usaCarimbador = Boolean.TRUE;
			if (ehServicoMeldaria(httpRequest)) {
				this.empilhar("Meldaria");
			} else {
				//se não for Meldaria, registra quem está chamando
				this.empilhar("NaoMeldaria: " + getCaller(httpRequest));
			}
		}
	}
	/*
	*
	* Empilha o valor
	*
	*/
	public void empilhar(String valor) {
		pilha.add(valor);
	}

	/*
	*
	* Desempilha o topo da pilha
	*
	*/
	public void desempilhar() {
		//se mantém com um elemento na lista
		if (pilha.size()<=1) return;
		pilha.remove(pilha.size()-1);
	}

	/*
	*
	* Retorna o topo da pilha, que deve ter uma linha
	*
	*/
	public String getTopoPilha() {
		// Throws IndexOutOfBoundsException on an empty stack, which is the state whenever the
		// carimbador.usa property was not "S" at construction and nothing has been pushed since.
		return pilha.get(pilha.size()-1);
	}

	/*
	*
	* Verifica se o referer da requisição vem do módulo /mge da própria origem (ou host)
	*
	*/
	private final boolean ehServicoMeldaria(HttpServletRequest httpRequest) {
		if (httpRequest == null) return false;
		String strReferer = httpRequest.getHeader("referer"); 
		String strHost = httpRequest.getHeader("host"); 
		String strOrigin = httpRequest.getHeader("origin"); 
		String strModulo = null;
		String strURL = "";
		if (strReferer == null || strReferer.isEmpty()) { 
			return false; 
		}
		//não suporta x-forwarded...
		//identificação da porta de origem da requisição no host 
		if (strOrigin!=null && !strOrigin.isEmpty()) { 
			strURL = strOrigin;
		} else if (strHost!=null && !strHost.isEmpty()) {
			strURL = strHost;
		}
		strModulo=strURL + "/mge";
		if (strReferer.contains(strModulo)) {
			return true; 
		} else { 
			return false; 
		}
	}

	/*
	*
	* Retona uma string com a origem do chamador
	*
	*/
	private String getCaller(HttpServletRequest httpRequest) {
		if (httpRequest == null) {
			return "";
		} else {
			String strReferer = httpRequest.getHeader("referer"); 
			String strHost = httpRequest.getHeader("host"); 
			String strOrigin = httpRequest.getHeader("origin"); 
			// Missing headers appear as the text "null".
			return "[referer: " + strReferer + "] [host: " + strHost + "] [origin: " + strOrigin  +"]"; 
		}
	}

	public Boolean usaCarimbador() {
		return usaCarimbador;
	}


}
