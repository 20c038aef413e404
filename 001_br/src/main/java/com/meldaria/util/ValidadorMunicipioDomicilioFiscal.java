/*
 * Validates a seven-digit municipality code in two ways: a check-digit rule, or lookup in a
 * properties table read from the classpath. isValid pads the number to seven characters with
 * strZero and splits off the first six digits. Nine listed six-digit prefixes only need an exact
 * last digit. Every other code passes two zero-block tests and then a weighted sum, in which
 * somaAlgarismos reduces each doubled digit. The table methods reload the resource through
 * getProperties on every call, and getMunicipioIBGE returns the entry stored for a code.
 */
package com.meldaria.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Properties;

public class ValidadorMunicipioDomicilioFiscal {

	 /***
     * Finalidade :<br>
     * - Indicar o código do município do domicílio fiscal da pessoa
     * jurídica, conforme Tabela de Municípios do IBGE.
     */

    // Os códigos listados abaixo possuem dígito verificador fixo, fora da regra do cálculo
    public static boolean isValid(BigDecimal codMunFisc) {

        String strCod = null;
        String strCod6 = "";

        // Limite do programa
        if (codMunFisc.toString().length() > 7) {
            // Text longer than seven characters is rejected before padding, so strZero only ever
            // receives seven characters or fewer.
            return false;
        }
        else {
            // The values 0, 9999999 and 99999 skip every check and reach return true; intValue
            // drops any fraction, so only the integer part is compared.
            if (codMunFisc.intValue() != 0 && codMunFisc.intValue() != 9999999
                    && codMunFisc.intValue() != 99999) {
                // Padding fixes the length at seven, e.g. 99 becomes "0000099", so charAt(0)
                // through charAt(6) below are always in range.
                strCod = strZero(codMunFisc + "");

                // Collects the first six characters; the seventh is the check digit.
                for (int i = 0; i < strCod.length() - 1; i++) {
                    strCod6 += strCod.charAt(i);
                }

                // Codes with one of these prefixes bypass the zero-block tests and the weighted
                // calculation; each must end in the exact digit paired with its prefix below, e.g.
                // prefix 220198 must end in 8.
                if ("430587".equals(strCod6) ||
                        "220191".equals(strCod6) ||
                        "220225".equals(strCod6) ||
                        "220198".equals(strCod6) ||
                        "261153".equals(strCod6) ||
                        "311783".equals(strCod6) ||
                        "315213".equals(strCod6) ||
                        "520393".equals(strCod6) ||
                        "520396".equals(strCod6)) {

                    final String lastCharCod = strCod.charAt(6) + ""; // Conversao de char para string

                    if ("430587".equals(strCod6) && !"1".equals(lastCharCod)) {
                        return false;
                    }

                    if ("220191".equals(strCod6) && !"9".equals(lastCharCod)) {
                        return false;
                    }

                    if ("220225".equals(strCod6))
                        if (!"1".equals(lastCharCod)) {
                            return false;
                        }

                    if ("220198".equals(strCod6))
                        if (!"8".equals(lastCharCod)) {
                            return false;
                        }

                    if ("261153".equals(strCod6))
                        if (!"3".equals(lastCharCod)) {
                            return false;
                        }

                    if ("311783".equals(strCod6))
                        if (!"6".equals(lastCharCod)) {
                            return false;
                        }

                    if ("315213".equals(strCod6))
                        if (!"1".equals(lastCharCod)) {
                            return false;
                        }

                    if ("520393".equals(strCod6))
                        if (!"9".equals(lastCharCod)) {
                            return false;
                        }

                    if ("520396".equals(strCod6))
                        if (!"2".equals(lastCharCod)) {
                            return false;
                        }

                }
                else if (strCod.charAt(0) == '0' && strCod.charAt(1) == '0') {
                    // A code starting with two zeros is rejected.
                    return false;
                }
                else {
                    // A code is rejected when its third to sixth digits are all zero.
                    if (strCod.charAt(2) == '0' && strCod.charAt(3) == '0' && strCod.charAt(4) == '0' && strCod.charAt(5) == '0') {
                        return false;
                    }
                    else {
                        // Weights 1,2,1,2,1,2 are applied to the first six digits, and each
                        // doubled digit is replaced by its digit sum; subtracting 48 turns a
                        // character into its digit. For 3550308: 3 + 1 + 5 + 0 + 3 + 0 = 12,
                        // remainder 2.
                        int resto = (strCod.charAt(0) - 48 + somaAlgarismos(2 * (strCod.charAt(1) - 48)) + strCod.charAt(2) - 48 + somaAlgarismos(2 * (strCod.charAt(3) - 48)) + strCod.charAt(4)
                                - 48 + somaAlgarismos(2 * (strCod.charAt(5) - 48))) % 10;
                        // A nonzero remainder becomes its complement to ten, so remainder 2 gives
                        // check digit 8 and 3550308 passes; remainder 0 stays 0.
                        if (resto != 0) {
                            resto = 10 - resto;
                        }

                        if (resto != strCod.charAt(6) - 48) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only ever receives twice a single digit, 0 to 18, so at most two digits are summed, e.g. 14
     * gives 1 + 4 = 5.
     */
    private static int somaAlgarismos(int valor) {
        int result = 0;
        String strValue = null;

        if (valor < 10) {
            result = valor;
        }
        else {
            strValue = valor + "";
            result = strValue.charAt(0) - 48 + (strValue.charAt(1) - 48);
        }
        return result;
    }

    /**
     * Left-pads with zeros up to seven characters; longer input comes back unchanged.
     */
    private static String strZero(String number) {
        String numberFormated = "";
        while (number.length() + numberFormated.length() < 7) {
            numberFormated += "0";
        }
        return numberFormated + number;
    }

    /**
     * Rereads the table on each call; the relative resource name is resolved against this class's
     * package.
     */
    private static Properties getProperties() throws Exception {

        // Arquivo com a tabela
        String arquivoTabelaMunicipios = "tabela_municipios_ibge.properties";

        InputStream inputStream = null;

        inputStream = ValidadorMunicipioDomicilioFiscal.class.getResourceAsStream(arquivoTabelaMunicipios);
        Properties cidadesIBGE = new Properties();

        cidadesIBGE.load(inputStream);

        inputStream.close();

        return cidadesIBGE;
    }

    /**
     * Verifica se o código consta na tabela de municipios do IBGE
     */
    public static boolean isValidForTable(BigDecimal codMunFisc) throws Exception {
        // The lookup key is the BigDecimal's toString text, so it must match the table key's
        // spelling exactly.
        return isValidForTable(codMunFisc.toString());
    }

    public static boolean isValidForTable(String codMunFisc) throws Exception {
        return getProperties().containsKey(codMunFisc);
    }

    public static String getMunicipioIBGE(BigDecimal codMunFisc) throws Exception {
        return getMunicipioIBGE(codMunFisc.toString());
    }

    /**
     * Devolve o nome do municipio para o codigo
     */
    public static String getMunicipioIBGE(String codMunFisc) throws Exception {
        return getProperties().getProperty(codMunFisc);
    }

    /**
     * 99999 is one of the values accepted without checks, so this prints "certo".
     */
    public static void main(String[] args) {
        if (ValidadorMunicipioDomicilioFiscal.isValid(new BigDecimal(99999))) {
            System.out.println("certo");
        }
        else {
            System.out.println("erro");
        }
    }
}
