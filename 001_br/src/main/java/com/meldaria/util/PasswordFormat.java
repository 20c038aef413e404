/*
 * Holds several independent transformations of password text. cryptSmtpPassword and
 * decryptSmtpPassword form one pair: a rolling-key XOR written as hex with a fixed two-character
 * suffix. format and unformat form another, mapping ten characters to two-digit codes through the
 * charSenha and numSenha tables and reordering the digits by the baralho permutation.
 * createSkwAuth and getSenhaHexMD5 produce one-way encodings: Base64 of the password plus the
 * current time, and a hex digest of user name plus password.
 */
package com.meldaria.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

public class PasswordFormat {

	private final static char[] charSenha = new char[] {};

	private final static int[] numSenha = {};

	private final static int[] baralho = new int[] {};

	private final static int START_KEY = 981;

	private final static int MULT_KEY = 12674;

	private final static int ADD_KEY = 3891;

	public static String cryptSmtpPassword(String s) {
		return cryptSmtpPassword(s, true);
	}

	public static String cryptSmtpPassword(String s, boolean limitedSize) {

		int currentStartKey = START_KEY;
		StringBuffer buf = new StringBuffer();
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Each char is XORed with bits 8 to 15 of the key, and the key then advances from
				// the encrypted char, with int overflow wrapping. E.g. the first key 981 gives
				// 981>>8 = 3, so 'A' (65) becomes 66, and the next key is (66+981)*12674+3891 =
				// 13273569.
				char newC = (char) (c ^ ((currentStartKey >> 8) & 0xff));
				buf.append(newC);
				currentStartKey = (newC + currentStartKey) * MULT_KEY + ADD_KEY;
			}
		}
		return convertStrToHex(buf.toString(), limitedSize);
	}

	public static String createSkwAuth(String senhaSup) {
		
		StringBuilder stb = new StringBuilder();
		
		stb.append(senhaSup);
		stb.append(new SimpleDateFormat("").format(System.currentTimeMillis()));
				
		// Padding '=' and line breaks are stripped from the Base64 text; a null senhaSup is
		// appended as the text "null".
		String auth = Base64Impl.encode(stb.toString().getBytes());
		auth = auth.trim();
		auth = auth.replaceAll("=", "");
		auth = auth.replace("\n", "");
		
		return auth;
	}
	
	private static String convertStrToHex(String str, boolean limitedSize) {

		String newStr = "";

		for (int i = 0; i < str.length(); i++) {
			String s = Integer.toHexString(str.charAt(i));

			if (s.length() < 2) {
				s = "" + s;
			}
			newStr = newStr + s;
		}

		StringBuffer buf = new StringBuffer();
		buf.append(newStr);
		if (limitedSize) {
			// With limitedSize the hex text is padded with spaces to 30 characters, so with the
			// suffix the result is 32 characters; longer hex is kept whole, and decrypt's
			// 32-length check then rejects it.
			int spaces = 30 - newStr.length();
			for (int i = 0; i < spaces; i++) {
				buf.append(' ');
			}
		}
		buf.append("FF");
		return buf.toString();
	}

	public static String decryptSmtpPassword(String s) {
		return decryptSmtpPassword(s, true);
	}

	public static String decryptSmtpPassword(String s, boolean limitedSize) {

		if (limitedSize) {
			if (s.length() != 32) {
				throw new IllegalArgumentException("Formato de senha inválido.");
			}
			if (!"".equals(s.substring(30, 32).toUpperCase())) {
				throw new IllegalArgumentException("Formato de senha inválido.");
			}
		} else {
			if (!"".equals(s.substring(s.length() - 2, s.length())
					.toUpperCase())) {
				throw new IllegalArgumentException("Formato de senha inválido.");
			}
		}
		int currentStartKey = START_KEY;
		StringBuffer buf = new StringBuffer();

		String decStr = null;
		if (limitedSize) {
			// The trim removes the padding spaces added by convertStrToHex before
			// StringUtils.hexStr2decStr turns the hex back into chars.
			decStr = StringUtils.hexStr2decStr(s.substring(0, 30).trim());
		} else {
			decStr = StringUtils.hexStr2decStr(s.substring(0, s.length() - 2)
					.trim());
		}
		for (int i = 0; i < decStr.length(); i++) {
			int c = decStr.charAt(i);
			buf.append((char) (c ^ ((currentStartKey >> 8) & 0xff)));
			// The key advances from the encrypted char c, not from the decoded one, so it follows
			// the same sequence as in cryptSmtpPassword.
			currentStartKey = (c + currentStartKey) * MULT_KEY + ADD_KEY;
		}
		return buf.toString();
	}

	public static String format(String pass) {

		if (pass == null) {
			pass = "";
		}
		StringBuffer newPass = new StringBuffer();
		StringBuffer finalPass = new StringBuffer();

		StringUtils buf = new StringUtils(pass);
		pass = buf.deleteChars('0').toString().toUpperCase();
		buf = null;

		// Input is padded with spaces to exactly 10 characters and characters beyond the tenth are
		// ignored; the padding comes back out in montaSenhaOriginal's trim.
		while (pass.length() < 10) {
			pass += ' ';
		}
		// ----- transcreve a senha para numeros -----
		for (int i = 0; i < 10; i++) {
			newPass.append(String.valueOf(procuraNumSenha(pass.charAt(i))));
		}
		// ----- baralha -----
		for (int i = 0; i < 20; i++) {
			// baralho holds 1-based positions into newPass, which is expected to hold 20 digits,
			// two per character. desembaralhar writes them back with the inverse mapping, which
			// holds when every position from 1 to 20 appears exactly once.
			finalPass.append(newPass.charAt(baralho[i] - 1));
		}
		// ----- converte os numeros em caracteres -----
		return numerosToSenha(finalPass.toString());
	}

	public static void main(String[] args) throws Exception {

		System.out.println("senha: ");
		System.out.println(montaSenhaOriginal(senhaToNumeros("")));
	}

	public static String unformat(String pass) {
		String numeros = senhaToNumeros(pass);
		String newPass = desembaralhar(numeros);
		return montaSenhaOriginal(newPass);

	}

	private static String desembaralhar(String pass) {
		StringBuffer buf = new StringBuffer();
		char[] chars = new char[20];
		for (int i = 0; i < 20; i++) {
			chars[baralho[i] - 1] = pass.charAt(i);
		}
		return new String(chars);
	}

	private static String montaSenhaOriginal(String pass) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 20; i += 2) {
			// Each two-digit code maps back through procuraSenhaNum, and the trim drops the
			// padding spaces that format appended.
			int numero = Integer.parseInt(pass.substring(i, i + 2));
			buf.append(procuraSenhaNum(numero));
		}
		return buf.toString().trim();
	}

	private static String numerosToSenha(String senha) {
		int value;
		StringBuffer novaSenha = new StringBuffer();
		for (int i = 0; i < 20; i += 2) {
			value = Integer.parseInt(senha.substring(i, i + 2));
			novaSenha.append(procuraCharSenha(value));
		}
		return novaSenha.toString();
	}

	private static char procuraCharSenha(int numero) {
		char result = '-';
		int index = -1;
		for (int i = 0, size = numSenha.length; i < size; i++) {
			if (numSenha[i] == numero) {
				index = i;
				break;
			}
		}
		if ((index > -1) && (index < charSenha.length)) {
			result = charSenha[index];
		}
		return result;
	}

	private static int procuraNumSenha(int c) {
		int retval = 99;
		int index = -1;
		for (int i = 0, size = charSenha.length; i < size; i++) {
			if (charSenha[i] == (char) c) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			// The code is taken one slot after the char's index; procuraSenhaNum undoes this by
			// returning the char one slot before, wrapping the first slot to the last char. A char
			// not found in the table gives 99.
			retval = numSenha[index + 1];
		}
		return retval;
	}

	private static int procuraSenhaChar(char passChar) {
		int result = 99;
		int index = -1;
		for (int i = 0, size = charSenha.length; i < size; i++) {
			if (charSenha[i] == passChar) {
				index = i;
				break;
			}
		}
		// Unlike procuraNumSenha, this uses the same index in both tables, matching
		// procuraCharSenha, so unformat decodes the characters produced by numerosToSenha.
		if ((index > -1) && (index < numSenha.length)) {
			result = numSenha[index];
		}
		return result;
	}

	private static char procuraSenhaNum(int numero) {
		char retval = ' ';
		int index = -1;
		for (int i = 0, size = numSenha.length; i < size; i++) {
			if (numSenha[i] == numero) {
				index = (i == 0) ? (charSenha.length - 1) : (i - 1);
				break;
			}
		}
		if (index != -1) {
			retval = charSenha[index];
		}
		return retval;
	}

	private static String senhaToNumeros(String senha) {
		StringBuffer numeros = new StringBuffer();
		// Requires at least 10 characters; shorter text throws StringIndexOutOfBoundsException.
		for (int i = 0; i < 10; i++) {
			numeros.append(String.valueOf(procuraSenhaChar(senha.charAt(i))));
		}
		return numeros.toString();
	}

	/**
	 * Retorna o hash da senha em hexadecimal, baseado na concatenação do
	 * nome de usuário e da senha.
	 * 
	 * @param nomeusu
	 *            Nome de usuário para o qual é gerado o hash da senha.
	 * @param senha
	 *            Senha do usuário em texto puro.
	 * @return O hash da senha no formato hexadecimal.
	 * @throws Exception
	 *             Lançada em caso de algum erro de codificação ou algoritmo.
	 */
	public static String getSenhaHexMD5(String nomeusu, String senha)
			throws Exception {
		// Both parts are trimmed and a null password counts as empty, while a null nomeusu throws
		// NullPointerException; the bytes are taken as ISO-8859-1 before hashing.
		String nomeSenha = nomeusu.trim()
				+ (senha != null ? senha.trim() : "");
		MessageDigest md = MessageDigest.getInstance("");
		byte[] senhaMD5 = md.digest(nomeSenha.getBytes("ISO-8859-1"));
		return StringUtils.toHexString(senhaMD5);
	}

}
