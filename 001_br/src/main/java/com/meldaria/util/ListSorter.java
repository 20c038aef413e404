package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A classe ListSorter é responsavel por realizar a ordenação de lista de elementos através de um critério de ordenação passado 
 * em formato de string e através de um atributo direction que indica se a ordenação se dara de forma ascendente ou descendente.<p>
 * 
 * <b>Entendendo o critério string</b><p>
 * O critério é passado em formato de string onde campos do bean separados por vírgula indicam a hierarquia da ordenação, por exemplo:<p>
 * "nome,data,lote", primeiro a ordenação se da por nome, depois data e finalmente lote, introduzindo o critério 
 * ASCEND (direction) em conjunto com o critério, a ordem se dará ascendente (A até Z para strings e 0 and n para números).<p>
 * 
 * <b>Utilizando a classe</b><p>
 * Strings são comparadas em maiúsculas através de um SimpleCollator criado pela própria classe. A classe ListSorter realiza 
 * a ordenação de acordo com o critério passado no construtor ou através <code>setCriteria()</code>.<p>
 * 
 * <b>Campos Simples</b><br>
 * Sem DataSource, os próprios objetos da lista são comparados.
 *  
 * <b>Campos Complexos</b><br>
 * Caso a classe da lista e sua ordenação sejam campos de um bean complexo, é necessário utilizar a interface DataSource. De forma 
 * que um terceiro utilizaria esta interface para obter o 'valor real' do campo do bean da lista. Por exemplo, em uma lista de 
 * autores, cada autor possui uma navegação ao um bean de Pais, desta forma, para ordenar esta lista por país, basta obter o 
 * bean do país referenciado por <code>"obj.getPais"</code>.<br>
 * 
 * Esta implementação através da interface DataSource é feita por meio do método: <code>getPropertyValue(String propertyName, Object targetObject)</code>.
 * 
 * <pre>
 * listaAutor.setDataSource(new DataSource() {
 *		public Object getPropertyValue(String propName, final Object target) {
 *			if(propName.equals("nome")) return ((Autor) target).getNome();
 *			else if(propName.equals("pais")) return ((Autor) target).getPais();
 *		}
 *	});
 * </pre><p>    
 * 
 * <b>Criterios null ou vazio</b><br>
 * Caso o critério seja null ou vazio ou a direção tenha um valor invalido ao compilar o critério, a classe gerará uma 
 * IllegalArgumentException.<p>
 * 
 * <b>Ordem de marcadores ASCEND e DESCEND</b><br>
 * Os valores aceitos para o parâmetro "direction" são ASCEND e DESCEND.<p>
 * 
 * <b>Critério e métodos de ordenação</b><br>
 * O critério é compilado no construtor e em <code>setCriteria()</code>; <code>sort(List)</code> o compila caso ainda não tenha sido compilado.
 *  
 */
public class ListSorter implements Comparator, Serializable {

	/**
	 * Interface de obtenção do 'valor real' dos campos das classes a serem ordenadas (complexas).
	 * Essa interface é necessária apenas quando o bean a ser ordenado é complexo, isto é, um atributo do bean é outro bean.
	 *
	 */
	public interface DataSource extends Serializable {
		/**
		 * Obtem do objeto target o valor do atributo indicado por propertyName
		 * @param propertyName Nome do atributo a ser obtido.
		 * @param targetObject Objeto de origem (target).
		 * @return o valor real do campo propertyName do objeto target.
		 */
		public Object getPropertyValue(String propertyName, Object targetObject);
	}
	/**
	 * Objeto de obtenção do 'valor real' dos campos.
	 */
	private DataSource dataSource;
	/**
	 * Comparador de Strings acentuadas.
	 */
	private SimpleCollator stringCollator;
	/**
	 * Critério de ordenação em formato de string.
	 */
	private String criteria;
	/**
	 * Separa os campos a serem ordenados.
	 */
	private String[] sortingFields;
	/**
	 * Atributo de direção de ordenação, possui seus valores referenciais pré-definido através das 
	 * constantes ASCEND e DESCEND.
	 */
	private int direction;
	/**
	 * Define o sentido do ordenamento, onde ASCEND indica do menor para o maior e DESCEND indica do maior para o menor.
	 */
	public static final int ASCEND = 1;
	/**
	 * Define o sentido do ordenamento, onde ASCEND indica do menor para o maior e DESCEND indica do maior para o menor.
	 */
	public static final int DESCEND = 2;
	
	/**
	 * When true, nulls sort after non-null values in ASCEND; when false, before them.
	 */
	private boolean nullGreater;
	
	/**
	 * 
	 * @param criteria Critério de ordenação em formato de string.
	 * @param direction Atributo de direção de ordenação, possui seus valores referenciais pré-definido através das 
	 * constantes ASCEND e DESCEND.
	 */
	public ListSorter (String criteria, int direction) {
		this.criteria = criteria;
		this.direction = direction;
		
		compileDependences();
	}
	
	/**
	 * Define o critério de ordenação.
	 * 
	 * @param criteria
	 */
	public void setCriteria(String criteria) {
		this.criteria = criteria;
		
		compileDependences();
	}
	
	/**
	 * Define o objeto da interface DataSource a ser utilizada para obtenção do 'valor real' dos objetos da coleção.
	 * Esta interface somente é necessária se estes objetos forem complexos.
	 * 
	 * @param dataSource Objeto da interface DataSource a ser utilizada para obtenção do 'valor real' dos objetos da coleção.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
		
	/**
	 * Define o direção do sentido de ordenação.
	 * 
	 * @param direction
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	/**
	 * Realiza um teste de ordenação básico.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			SimpleData item1 = new SimpleData();
			item1.big = new BigDecimal(5);
			item1.date = new Date();
			item1.str = null;
			
			SimpleData item2 = new SimpleData();
			item2.big = new BigDecimal(7);
			item2.date = new Date();
			item2.str = new String("SANTANA DAS DORES E BLA");

			SimpleData item3 = new SimpleData();
			item3.big = new BigDecimal(2);
			item3.date = new Date();
			item3.str = new String("SANT\u00c0 MONICA");	
			
			SimpleData item4 = new SimpleData();
			item4.big = new BigDecimal(3);
			item4.date = new Date();
			item4.str = new String("SANTA MARTA");

			SimpleData item5 = new SimpleData();
			item5.big = new BigDecimal(3);
			item5.date = new Date();
			item5.str = new String("SANTA TEREZINHA");
				
			ArrayList list = new ArrayList();
			list.add(item1);
			list.add(item2);
			list.add(item3);
			list.add(item4);
			list.add(item5);
			
			// The DataSource below reads public fields of SimpleData by name; setNullGreater(true)
			// places item1, with a null str, last.
			ListSorter sorter = new ListSorter("str,date", ListSorter.ASCEND); 
			sorter.setDataSource(new DataSource() {
				public Object getPropertyValue(String propertyName,
						Object targetObject) {
					try {
						 Field field = (SimpleData.class).getField(propertyName);
						 field.setAccessible(true);
						 return field.get(targetObject);
					} catch (Exception e) {
						IllegalStateException error = new IllegalStateException();
						error.initCause(e);
						throw error;
					}
				}
			});
			sorter.setNullGreater(true);
			sorter.sort(list);
			
			Iterator ite = list.iterator();
			while(ite.hasNext()) {
				System.out.println(ite.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int compare(Object o1, Object o2) {
		Object objA;
		Object objB;

		// DESCEND is done by swapping the operands, so the null placement set by nullGreater flips
		// as well.
		if (this.direction == ASCEND) {
			objA = o1;
			objB = o2;
		} else {
			objA = o2;
			objB = o1;
		}
		int result = 0;
		try {
			// Fields are compared in criteria order; the first nonzero result ends the loop.
			for(int i=0; i<sortingFields.length && result == 0; i++) {
				
				// Em caso de objetos simples a referencia é ela mesma, em objetos
				// complexos, ela referencia o real objeto utilizado para comparação.
				// Por exemplo, em caso de endereço o objeto de comparação é Address,
				// mas na lista o que é repassado é o Customer, onde Address é uma propriedade
				// do Customer.
				//
				// Ex.: Customer.getAddress().getCity().getName()
				// Para obter o 'objeto de comparação' foi percorrido este trajeto do Customer.
				Object fieldA = objA; // por default o objeto (campo) de comparação é ele mesmo
				Object fieldB = objB; // por default o objeto (campo) de comparação é ele mesmo
				if(dataSource!=null) {
					// Um objeto de comparação foi repassado, desta forma utilizá-lo para obter
					// o objeto real de comparação, no caso ele retorna o campo a ser feita a comparação.				
					fieldA = dataSource.getPropertyValue(sortingFields[i], objA);
					fieldB = dataSource.getPropertyValue(sortingFields[i], objB);
				}
				
				if(fieldA==null){
	                if(fieldB==null){
	                    result=0;
	                } else {
		                result= nullGreater?1:-1;
	                }
	            } else if(fieldB==null) {
	            	// fieldA is always non-null here, so this always yields the nullGreater
	            	// result.
	            	if(fieldA==null){
	                    result=0;
	                } else {
	                	result= nullGreater?-1:1;	
	                }
	            } else if (fieldA instanceof String) {
					// tratando o caso específico da String, o demais será tratado aqui
					// Utilizando a SimpleCollator para ordenação de Strings acentuadas
					result = stringCollator.compare(((String)fieldA).toUpperCase(),((String)fieldB).toUpperCase());
				} else if (fieldA.getClass().isArray()) {
                	result = comparePrimitiveArrays(fieldA, fieldB);
                } else {
					// Utilizando a interface Comparable para realizar o compare;
	                result = ((Comparable)fieldA).compareTo(fieldB);
				}
			}
			return result;
		} catch(IllegalArgumentException e) {
			IllegalArgumentException error = new IllegalArgumentException("Tipo diferente do declarado.");
			error.initCause(e);
			throw error;
		} 
	}

    /**
     * Element-wise comparison; on an equal prefix the shorter array sorts first. Example: [1,2]
     * against [1,2,3] gives -1.
     */
    private static int comparePrimitiveArrays(Object a, Object b) {
	    int result = 0;
	    int minSize = Math.min(Array.getLength(a),Array.getLength(b)); 
	    for (int i = 0; i < minSize; i++) {
            result = ((Comparable)Array.get(a,i)).compareTo(Array.get(b,i));
            if (result != 0) {
                return result;
            }
        }
	    return Array.getLength(a)-Array.getLength(b);
    }
 
	/**
	 * Ordena a lista utilizado o critério previamente instanciado.<br>
	 * <b>Atenção: Se o critério for definido após a construção da classe ou modificado
	 * é necessário rechama-lo.</b> Se qualquer mudança de critério ou direção for realizada
	 * é necessário rechamar este método.
	 * 
	 * @param toSort Lista a ser ordenada.
	 */
	public void sort(List toSort) {
		// o 'compileDependences' pode ser invocado mais de uma vez, desta forma
		// pode-se alterar o criterio mesmo depois de ter invocado um 'sort'.
		if(sortingFields==null||stringCollator==null)
			compileDependences();
		Collections.sort(toSort,this);
	}

	/**
	 * Compila as dependencias do critério, criterio sorting fields (String) e é instanciado um SimpleCollator.
	 */
	private void compileDependences() {
		
		// The direction is validated here too, so setCriteria with an invalid direction throws.
		if(criteria==null || criteria.length()==0 || (direction!=ListSorter.ASCEND && direction!=ListSorter.DESCEND))
			throw new IllegalArgumentException("Parametros para ListSorter inv\u00e1lidos,nulos ou vazios.");
		
		// Consecutive commas produce no empty field: "a,,b" gives two fields.
		StringTokenizer tok = new StringTokenizer(criteria,",");
		int criteriaSize = tok.countTokens();
		sortingFields = new String[criteriaSize];
		for(int i=0;i<criteriaSize;i++) 
			sortingFields[i] = tok.nextToken();
			
		// If the collator fails to build, it stays null and sort will retry the compile.
		try {
			stringCollator = new SimpleCollator();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	public void setNullGreater(boolean b) {
		nullGreater = b;
	}
	
}
