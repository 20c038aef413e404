package com.meldaria.util.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**Esta classe contem alguns utilitarios para expressoes regulares*/
public class RegexUtils {
	/**Percorre todas as ocorrencias da expressao regular no texto (com DOTALL),
	 * notificando o iterador a cada ocorrencia encontrada*/
	public static Matcher groupIterate(String regex, CharSequence source, GroupIterator ite) {
		// DOTALL is always on, so '.' also matches line terminators in the source.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(source);
		while (m.find()) {
			ite.next(m.group(), m.start(), m.end());
		}
		// The returned matcher has already run off the end; further find calls return false until
		// reset.
		return m;
	}

	/**Permite que seja testado todos os grupos encontrados em uma expressao regular
	 * atraves de um bloco de codigo*/
	public static interface GroupIterator {
		/**Este metodo sera invocado para cada grupo encontrado na expressao regular
		 * O grupo representa o conteudo da expressao encontrada atraves do padrao
		 * As posicoes (start e end) representam os indexes de posicao do grupo no texto
		 * pesquisado*/
		public void next(String group, int start, int end);
	}
	
	public static List matcher(String regex, String source){
		return matcher(regex, source, 0);
	}
	
	public static List matcher(String regex, String source, int flags){
		// Flags of 0 or a negative value compile with no flags at all.
		Pattern p = flags > 0 ? Pattern.compile(regex, flags) : Pattern.compile(regex);
		Matcher m = p.matcher(source);
		List result = new ArrayList();
		// Returns only whole matches, group 0; an empty list when nothing matches.
		while(m.find()){
			result.add(m.group());
		}
		return result;
	}
}
