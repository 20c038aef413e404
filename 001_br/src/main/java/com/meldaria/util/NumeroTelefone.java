/*
 * Splits a free-text phone number into an area code (ddd) and a numeric subscriber number,
 * choosing fixed character positions by the text's length and by whether it contains a space;
 * nroPuro reduces each extracted slice to digits so the integer parses only see digits.
 */
package com.meldaria.util;

public class NumeroTelefone {

	public int ddd;
	public long numero;

	public static NumeroTelefone parse(String telefone) throws Exception {
		// Null or empty input gives a null result; otherwise ddd stays 0 unless the text is longer
		// than 9 characters.
		telefone = StringUtils.getEmptyAsNull(telefone);

		NumeroTelefone result = null;

		String primeiraParte = "0";
		String segundaParte = "0";
		String numero = "0";
		String ddd = "0";

		if (telefone != null) {
			result = new NumeroTelefone();
			int indexOfEspaco = telefone.indexOf(' ');
			int size = telefone != null ? telefone.length() : 0;
			if (size > 9) {
				ddd = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 1, 4));
				// A three-digit slice keeps its first two digits; any other slice is zero-padded
				// on the left to four and its last two are kept.
				if (ddd.length() == 3) {
					ddd = StringUtils.copy(ddd, 1, 2);
				} else {
					ddd = StringUtils.padl(ddd, 4, '0');
					ddd = StringUtils.right(ddd, 2);
				}
			}
			if (indexOfEspaco >= 0) {
				result.ddd = Integer.parseInt(ddd);
				if (size == 13) {
					if (size != telefone.length()) {
						primeiraParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 5, 4));
						segundaParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 9, 4));
					} else {
						primeiraParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 6, 4));
						segundaParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 10, 4));
					}
				} else if (telefone.length() - 4 == 8) {
					primeiraParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 5, 4));
					segundaParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 9, 4));
				} else {
					primeiraParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 5, 5));
					segundaParte = NumeroTelefone.nroPuro(StringUtils.copy(telefone, 10, 4));
				}
				numero = primeiraParte + segundaParte;
				result.numero = Long.parseLong(numero);
			} else {
				result.ddd = Integer.parseInt(ddd);
				// Without a space only the last 8 characters form the number, e.g. "12345678"
				// gives numero 12345678 and ddd 0; a separator such as '-' in that tail makes
				// parseLong throw.
				result.numero = Long.parseLong(telefone.substring(Math.max(telefone.length() - 8, 0)).trim());
			}
		}
		return result;
	}

	public static String nroPuro(String valor) throws Exception {
		String strValor = "";
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			switch (c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				strValor += c;
				break;
			}
		}
		// Returns "0" when no digit is present, e.g. for "( )", so the callers' parseInt and
		// parseLong never receive an empty string.
		return strValor.isEmpty() ? "0" : strValor;
	}

}
