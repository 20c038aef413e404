/*
 * Checks the ninth digit of a SUFRAMA registration against a mod-11 check digit computed from the
 * first eight digits.
 */
package com.meldaria.util;

public class ValidadorSUFRAMA {

    /***
     * Finalidade : <br>
     * - Identificacao das pessoas juridicas inscritas na SUFRAMA. <br>
     *                                   
     * Valida o digito verificador (nono digito) da inscricao.
     *****/

    public static boolean isValid(String inscSuframa) {

        // Weights run from 9 down to 2; the input needs at least nine decimal digits, or substring
        // or parseInt throws.
        int aux = Integer.parseInt(inscSuframa.substring(0, 1)) * 9 + Integer.parseInt(inscSuframa.substring(1, 2)) * 8
                + Integer.parseInt(inscSuframa.substring(2, 3)) * 7
                + Integer.parseInt(inscSuframa.substring(3, 4)) * 6
                + Integer.parseInt(inscSuframa.substring(4, 5)) * 5
                + Integer.parseInt(inscSuframa.substring(5, 6)) * 4
                + Integer.parseInt(inscSuframa.substring(6, 7)) * 3
                + Integer.parseInt(inscSuframa.substring(7, 8)) * 2;

        int digVerificador;

        int resto = aux % 11;

        if (resto == 0) {
            digVerificador = 0;
        }
        else {
            // Remainder 1 gives 10, which is folded to 0.
            digVerificador = 11 - resto;
            if (digVerificador > 9) {
                digVerificador = digVerificador - 10;
            }
        }
        return Integer.parseInt(inscSuframa.substring(8, 9)) == digVerificador;

    }

    public static void main(String[] args) {
        // For 550309012 the weighted sum is 141, remainder 9 and check digit 2, which matches the
        // ninth digit, so this prints true.
        System.out.println(isValid("550309012"));
    }
}
