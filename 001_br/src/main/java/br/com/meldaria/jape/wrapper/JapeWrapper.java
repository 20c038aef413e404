package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

import java.util.Collection;

/**
 * Interface que expõe as funcionalidades do Jape de uma forma mais "simples".
 * Uma grande vantagem é que não é necessário realizar chamadas para a fábrica
 * JapeFactory antes de executar operações ou manipular variáveis.
 * 
 */
public interface JapeWrapper {
	
	/**
	 * Retorna um objeto fluido para realizar operação de create.
	 * 
	 * @return objeto fluido de criação
	 */
	public abstract FluidCreateVO create();
	
	/**
	 * Remove uma entidade do Jape pela chave primária.
	 * 
	 * @param keyValue
	 * @return true caso a entidade tenha sido removida; false caso não 
	 * @throws Exception
	 */
	public abstract boolean delete(final Object ... keyValue) throws Exception;
	
	/**
	 * Remove um conjunto de entidades do Jape pela cláusula de busca informada, podendo conter uma lista de parametros se necessario.
	 * 
	 * @param where
	 * @param paramValue
	 * @return resultado da remoção por critério
	 * @throws Exception
	 */
	public abstract int deleteByCriteria(final String where , final Object ... paramValue) throws Exception;

	/**
	 * Realiza um prepareToUpdate passando o VO contendo a chave primária.
	 * 
	 * @param vo
	 * @return objeto fluido de atualização
	 */
	public abstract FluidUpdateVO prepareToUpdate(final DynamicVO vo);
	
	/**
	 * Realiza um prepareToUpdate passando a PK como parametro.
	 * 
	 * @param keyValue
	 * @return objeto fluido de atualização
	 */
	public abstract FluidUpdateVO prepareToUpdateByPK(final Object ... keyValue);

	/**
	 * Obtém um DynamicVO com base na PK informada.
	 * 
	 * @param keyValue
	 * @return Dynamic VO ou null caso não exita nenhum;
	 * @throws Exception
	 */
	public abstract DynamicVO findByPK(final Object ... keyValue) throws Exception;

	/**
	 * Obtém 1 DynamicVO com base na Clausula de Busca informada.
	 * 
	 * @param where
	 * @return Dynamic VO ou null caso não exista nenhum
	 * @throws Exception
	 */
	public abstract DynamicVO findOne(final String where) throws Exception ;

	/**
	 * Obtém 1 DynamicVO com base na Clausula de Busca e na parametrização dinamica informada.
	 * 
	 * @param where
	 * @param paramValue
	 * @return Dynamic VO ou null caso não exista nenhum
	 * @throws Exception
	 */
	public abstract DynamicVO findOne(final String where, final Object... paramValue) throws Exception;

	/**
	 * Obtém uma lista de entidades com base na Clausula de Busca informada.
	 * 
	 * @param where
	 * @return entidades encontradas
	 * @throws Exception
	 */
	public abstract Collection<DynamicVO> find(final String where) throws Exception ;

	/**
	 * Obtém uma lista de entidades com base na Clausula de Busca e na parametrização dinamica informada.
	 * 
	 * @param where
	 * @param paramValue
	 * @return entidades encontradas
	 * @throws Exception
	 */
	public abstract Collection<DynamicVO> find(final String where, final Object... paramValue) throws Exception;

	/**
	 * Obtém uma lista de entidades com base na Clausula de Busca e na parametrização dinamica informada, ordenadas pela clausula informada.
	 * 
	 * @param where
	 * @param orderBy
	 * @param paramValue
	 * @return entidades encontradas
	 * @throws Exception
	 */
	public abstract Collection<DynamicVO> findAndOrderBy(final String where , final String orderBy, final Object... paramValue) throws Exception;
	
	/**
	 * Name of the entity every operation of this wrapper acts on; fixed for the life of the
	 * wrapper.
	 */
	public abstract String getEntityName();
}
