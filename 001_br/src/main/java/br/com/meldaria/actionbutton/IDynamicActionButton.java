package br.com.meldaria.actionbutton;

/**
 * Não implementar essa interface.
 */
public interface IDynamicActionButton {

	/**
	 * Retorna o nome da instância do botão dinâmico
	 */
	String getNomeInstancia();

	/**
	 * Retorna o ID do recurso utilizado pelo botão dinâmico
	 */
	String getResourceID();

	/**
	 * Retorna a descrição do botão dinâmico
	 */
	String getDescricao();

	/**
	 * Retorna o tipo de configuração utilizada pelo botão dinâmico
	 */
	String getTipo();

	/**
	 * Retorna a configuração do botão dinâmico
	 */
	char[] getConfig();

	/**
	 * Retorna o valor definido no atributo 'ordem' utilizado para definir a ordem de renderização do botão dinâmico
	 */
	String getOrdem();

	/**
	 * Retorna o valor de controle de acesso do botão dinâmico
	 */
	String getControlaAcesso();

	/**
	 * Retorna o valor definido no atributo 'teclaAtalho' utilizado para definir o atalho responsável por chamar a execução do botão dinâmico.
	 */
	String getTeclaAtalho();

	/**
	 * Retorna o nome da classe do botão dinâmico
	 */
	public String getClassName();
}
