/*
 * Merges a user access code and a group access code into one bit set of the six action flags, then
 * answers whether given flags are present.
 */
package com.meldaria.util;

import java.io.Serializable;

public class MGEAcesso implements Serializable {
	
	public static final int CONSULTA = 1<<0;
	public static final int PROPRIEDADES = 1<<1;
	public static final int ESPECIAIS = 1<<2;
	public static final int INCLUSAO = 1<<3;
	public static final int ALTERACAO = 1<<4;
	public static final int EXCLUSAO = 1<<5;
	
	private int bitField;
	
	public MGEAcesso(int acessoUsuario, int acessoGrupo) {
		int bitUsu = 0; 
		int bitGrp = 0; 
		String usuStr = StringUtils.stringZero(String.valueOf(acessoUsuario),2);
		String grpStr = StringUtils.stringZero(String.valueOf(acessoGrupo),2);
		// From the two-character text, the first digit fills bits 3 to 5 and the second fills bits
		// 0 to 2. For example, "12" gives 1<<3 + 2 = 10, which is INCLUSAO plus PROPRIEDADES.
		bitUsu = Integer.parseInt(usuStr.substring(0,1)) << 3;
		bitUsu += Integer.parseInt(usuStr.substring(1));
		bitGrp = Integer.parseInt(grpStr.substring(0,1)) << 3;
		bitGrp += Integer.parseInt(grpStr.substring(1));
		
		bitField = bitUsu | bitGrp;
	}
	
	/**
	 * Returns true when any bit of action is set, so a combined mask asks whether any of its flags
	 * is granted.
	 */
	public boolean getPermissao(int action) {
		return (bitField & action)>0;
	}
	
	public boolean temPermissao() {
		return bitField>0;
	}
	
}
