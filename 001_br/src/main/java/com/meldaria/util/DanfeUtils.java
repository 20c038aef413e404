package com.meldaria.util;

/** Text of the NF-e / NFC-e auxiliary document (DANFE). */
public class DanfeUtils {
	/** The QR code URL of the NFC-e, without a CDATA wrapper or surrounding blanks. */
	public static String getUrlQrCode(String qrCode) {
		String url = StringUtils.getNullAsEmpty(qrCode).trim();
		if (url.startsWith("<![CDATA[") && url.endsWith("]]>")) {
			url = url.substring(9, url.length() - 3).trim();
		}
		return url;
	}

	/** The 44-digit access key in groups of four: "3519 0112 ...". */
	public static String formatChaveNFe(String chave) {
		String digits = digits(chave);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < digits.length(); i += 4) {
			if (i > 0) {
				buf.append(' ');
			}
			buf.append(digits.substring(i, Math.min(i + 4, digits.length())));
		}
		return buf.toString();
	}

	/** "01310100" -> "01310-100"; other lengths as given. */
	public static String formatCep(String cep) {
		String digits = digits(cep);
		return digits.length() == 8 ? digits.substring(0, 5) + "-" + digits.substring(5) : StringUtils.getNullAsEmpty(cep);
	}

	/** 14 digits as CNPJ "00.000.000/0000-00", 11 digits as CPF "000.000.000-00"; other lengths as given. */
	public static String formatCnpj(String cnpjCpf) {
		String d = digits(cnpjCpf);
		if (d.length() == 14) {
			return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/" + d.substring(8, 12) + "-"
				+ d.substring(12);
		}
		if (d.length() == 11) {
			return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
		}
		return StringUtils.getNullAsEmpty(cnpjCpf);
	}

	/** The description of a payment code (tPag) of the NFC-e. */
	public static String resolverDescricaoPagamentoNFCe(String tPag) {
		int code;
		try {
			code = Integer.parseInt(StringUtils.getNullAsEmpty(tPag).trim());
		} catch (NumberFormatException e) {
			return "Outros";
		}
		switch (code) {
			case 1: return "Dinheiro";
			case 2: return "Cheque";
			case 3: return "Cartão de Crédito";
			case 4: return "Cartão de Débito";
			case 5: return "Crédito Loja";
			case 10: return "Vale Alimentação";
			case 11: return "Vale Refeição";
			case 12: return "Vale Presente";
			case 13: return "Vale Combustível";
			case 15: return "Boleto Bancário";
			case 16: return "Depósito Bancário";
			case 17: return "Pagamento Instantâneo (PIX)";
			case 18: return "Transferência bancária, Carteira Digital";
			case 19: return "Programa de fidelidade, Cashback, Crédito Virtual";
			case 90: return "Sem pagamento";
			default: return "Outros";
		}
	}

	private static String digits(String s) {
		return StringUtils.getNullAsEmpty(s).replaceAll("\\D", "");
	}
}
