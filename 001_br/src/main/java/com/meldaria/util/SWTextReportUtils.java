/*
 * Builds control-character command strings (ESC and GS sequences mixed with text) for several
 * device variants chosen by method name, and forwards a few formatting helpers to DanfeUtils
 * unchanged. The QR code builders first turn their argument into a URL via
 * DanfeUtils.getUrlQrCode. They then put a header carrying that URL's length ahead of it. No
 * method keeps state, so one instance can serve any number of calls in any order.
 */
package com.meldaria.util;

public class SWTextReportUtils {

	/**
	 * Byte values of control characters and letters, cast to char when appended so each becomes
	 * one character of the command string.
	 */
	private static final int NUL = 0x0;				
	private static final int START_OF_HEADING_SOH = 0x1;
	private static final int START_OF_TEXT_STX = 0x2;
	private static final int ENQUIRY_ENQ = 0x5;
	private static final int ACKNOWLEDGE_ACK = 0x6;
	private static final int LINE_FEED_LF = 0xA;		
	private static final int DATA_LINK_ESCAPE_DLE = 0x10;
	private static final int ESC = 0x1B;				
	private static final int GS = 0x1D;				
	private static final int LETTER_A = 0x61;			    
	private static final int LETTER_L = 0x6C;
	private static final int LETTER_M = 0x6D;			
	

	/**
	 * The header repeats the URL length plus 2 as two bytes, low byte first. For a 300-character
	 * URL newLength is 302, so the bytes are 46 (302 & 0xFF) and 1 (302 >> 8).
	 */
	public String qrCodeDaruma(String qrCode) {
		qrCode = DanfeUtils.getUrlQrCode(qrCode);
		int newLength = qrCode.length() + 2;
		StringBuffer command = new StringBuffer();
		command.append((char)ESC);
		command.append('j');
		command.append('1');
		command.append((char)ESC);
		command.append('\u0081');
		command.append((char)(newLength & 0xFF));
		command.append((char)(newLength >> 8));
		command.append((char)0x03);
		command.append('M');
		command.append(qrCode);
		return command.toString();
	}
	
	/**
	 * Returns a fixed five-character sequence whose final ESC 'm' pair is exactly what
	 * guilhotinaBematech returns on its own.
	 */
	public String guilhotinaDaruma() {
		StringBuffer command = new StringBuffer();
		command.append((char)0x19);
		command.append('\r');
		command.append((char)LINE_FEED_LF);
		command.append((char)ESC);
		command.append('m');
		return command.toString();
	}
	
	/**
	 * These helpers delegate unchanged to the static DanfeUtils methods, so callers holding an
	 * instance of this class can reach them; note that formatarCgcCpf routes to formatCnpj.
	 */
	public String formatarChaveNFe(String chaveNFe) {
		return DanfeUtils.formatChaveNFe(chaveNFe);
	}
	
	public String formatarCep(String cep) {
		return DanfeUtils.formatCep(cep);
	}
	
	public String formatarCgcCpf(String cgccpf) {
		return DanfeUtils.formatCnpj(cgccpf);
	}
	
	public String getUrlQrCode(String qrcode) {
		return DanfeUtils.getUrlQrCode(qrcode);
	}
	
	public String resolverDescricaoPagamentoNFCe(String ipgto) {
		return DanfeUtils.resolverDescricaoPagamentoNFCe(ipgto);
	}
	
	/**
	 * The header is GS '(' 'k', then a two-byte count (low byte first) equal to the URL length
	 * plus 3, then three fixed bytes; a 100-character URL gives count 103, low byte 103, high byte
	 * 0.
	 */
	public String qrCodeElgin(String qrCode) throws Exception{
		qrCode = DanfeUtils.getUrlQrCode(qrCode);
		
		int length = qrCode.length()+3;
		char length_low_byte = (char) (length & 0xFF);
		char length_high_byte = (char) ((length >> 8) & 0xFF);


		char[] cAlingCenter = {};
		char[] prefix65 = {};
		char[] prefix67 = {};
		char[] prefix69 = {};
		char[] qrCodeHeader = {GS,'(','k',length_low_byte,length_high_byte,0x31,0x50,0x30};
		// The URL is encoded with the platform default charset and decoded back with the same
		// default, so non-ASCII characters depend on that setting.
		byte[] bytesQrCode = qrCode.getBytes();
				
		char[] suffix81 = {};

        StringBuilder command = new StringBuilder();
        command.append(new String(cAlingCenter));
        command.append(new String(prefix65));
		command.append(new String(prefix67));
		command.append(new String(prefix69));
        command.append(new String(qrCodeHeader));
        command.append(new String(bytesQrCode));
        command.append(new String(suffix81));
        return command.toString();
	}
	
	/**
	 * Three line feeds go out before the GS 'V' NUL sequence.
	 */
	public String guilhotinaElgin() {
		StringBuilder command = new StringBuilder();
		command.append((char)LINE_FEED_LF);
		command.append((char)LINE_FEED_LF);
		command.append((char)LINE_FEED_LF);
		command.append((char)GS);
		command.append('V');
		command.append((char)NUL);
		return command.toString();
	}

	public String confDefaultElgin() {
		byte[] cadeiaCaracter       =  {}; 
        StringBuilder command = new StringBuilder();
        command.append(new String(cadeiaCaracter));
        return command.toString();
	}

	/**
	 * Indents every line of texto by colunas spaces and ends each with a bare LF, turning CRLF
	 * into LF: "a\r\nb" with 2 gives "  a\n  b\n". A null texto gives "". colunas of zero or less
	 * adds no spaces.
	 */
	public String moverLinhas(final String texto, final int colunas) {
		final StringBuilder result = new StringBuilder();
		if (texto != null) {
			StringBuilder tabulacao = new StringBuilder();
			for (int i = 0; i < colunas; i++) {
				tabulacao.append(" ");
			}
			// String.split drops trailing empty pieces, so trailing blank lines vanish: "a\n\n"
			// yields "  a\n".
			final String[] linhas = texto.split("\r?\n");
			for (String superLinha : linhas) {
				result.append(tabulacao.toString());
				result.append(superLinha).append("\n");
			}
		}
		return result.toString();
	}

	/**
	 * The result is the URL text, taken through the platform default charset, followed by two line
	 * feeds.
	 */
	public String qrCodeBematech(String qrCode) throws Exception{
		qrCode = DanfeUtils.getUrlQrCode(qrCode);
		int length = qrCode.length();
		int length_high = length;
		int length_low = 0;

		if(length > 255) {
			length_high = length%255;
			length_low = length/255;
		}

		char[] cAlingCenter = {};
		char[] buffer = {};
		byte[] bytesQrCode  = qrCode.getBytes();

		StringBuilder command = new StringBuilder();
		command.append(new String(cAlingCenter));
		command.append(new String(buffer));
		command.append(new String(bytesQrCode));
		command.append((char)LINE_FEED_LF);
		command.append((char)LINE_FEED_LF);
		return command.toString();
	}

	public String guilhotinaBematech() {
		StringBuilder command = new StringBuilder();
		command.append((char)ESC);
		command.append('m');
		return command.toString();
	}

	/**
	 * The returned string ends with the char 0x2.
	 */
	public String confDefaultBematech() {
		char[] escBema        =  {};
		char[] cadeiaCaracter =  {};
		char[] alignLeft   =  {};
		char       clearBuffer       =  0x2;
		StringBuilder command = new StringBuilder();
		command.append(new String(escBema));
		command.append(new String(cadeiaCaracter));
		command.append(new String(alignLeft));
		command.append(clearBuffer);
		return command.toString();
	}
	
	public String confDefaultSwedaSI300() {
		byte[] cFonte1        =  {}; 
		byte[] cadeiaCaracter =  {};
        char[] alignLeft   =  {};
        char[] clearBuffer       =  {};
        
        StringBuilder command = new StringBuilder();
        command.append(new String(cadeiaCaracter));
        command.append(new String(cFonte1));
        command.append(new String(alignLeft));
        command.append(new String(clearBuffer));
        return command.toString();
	}

	
	
}
