/*
 * Sorts lists by the values of one or more named fields of a given class, read through reflection.
 * The constructor and setCriteria turn the comma-separated criteria into accessible Field objects.
 * compare walks those fields in criteria order until one differs, and sort hands this instance to
 * Collections.sort. Descending order is done by swapping the two operands. Because the Field array
 * is transient, sort rebuilds it from the stored class and criteria when it is null, for example
 * after deserialization.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ReflectSorter implements Comparator, Serializable{
    
    /**
     * Resolved fields in criteria order. Field is not serializable, hence transient. It is null
     * after deserialization or after a failed compile.
     */
    private transient Field sortingFields[];
    private int direction;
    private String criteria;
    private Class clazz;
    private SimpleCollator stringCollator;
    
    public static final int ASCEND  = 1;
    
    public static final int DESCEND = 2;
    
    public ReflectSorter(Class clazz, String criteria, int direction) {
        this.clazz = clazz;
        this.criteria = criteria;
        this.direction = direction;
        
        compileDependences();
    }

    /**
     * compare treats any value other than ASCEND as descending.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setCriteria(java.lang.String criteria) {
        this.criteria = criteria;
        compileDependences();
    }

    /**
     * Validates the settings, then resolves each token with getDeclaredField, so only fields
     * declared on clazz itself are found, not inherited ones. For example, "str,big" gives two
     * tokens and two fields. Tokens are not trimmed, so "str, big" looks up " big" and fails.
     */
    private void compileDependences(){
        String currentField = null;
        if (clazz==null || criteria==null || criteria.length()==0 ||
        (direction!= ASCEND&&direction!=DESCEND) )      
            throw new IllegalArgumentException("Parametros para ReflectSorter inválidos,"
                                              +"nulos ou vazios.");     
        try{
            StringTokenizer tok = new StringTokenizer(criteria, ","); 
            int criteriaSize = tok.countTokens();
            sortingFields = new Field[criteriaSize];

            for(int i=0;i<criteriaSize;i++){
                currentField= tok.nextToken();
                sortingFields[i] = clazz.getDeclaredField(currentField);
                sortingFields[i].setAccessible(true);
            }
            
            stringCollator = new SimpleCollator();
        }catch (NoSuchFieldException e) {
            // Cleared so that a later sort recompiles instead of using a half-filled array.
            sortingFields= null;
            throw new IllegalArgumentException("Erro no critério de ordenação, campo '"
                +currentField+"' não existe");   
        }
    }

    public void sort(List toSort){
        
        
        // Rebuilds the transient state when it is missing before the list is sorted.
        if (sortingFields==null || stringCollator==null)
            compileDependences();
        
        Collections.sort(toSort, this);
    }
    
    /**
     * Demo that sorts four SimpleData by str, then big. Where str compares equal, as with the two
     * ANA MARIA entries, big decides, so 2 comes before 3.
     */
    public static void main(String arg[]){
        try{
            SimpleData d;
            
            d = new SimpleData();
            d.big = new java.math.BigDecimal(5);
            d.date = new Date();
            d.str = new String("CLAUDIA");
            
            
            
            SimpleData d1;
            d1 = new SimpleData();
            d1.big = new java.math.BigDecimal(7);
            d1.date = new Date();
            d1.str = new String("CLAUDIa");
            
            SimpleData d2;
            d2 = new SimpleData();
            d2.big = new java.math.BigDecimal(2);
            d2.date = new Date();
            d2.str = new String("ANA MARIA");
            
            SimpleData d3;
            d3 = new SimpleData();
            d3.big = new java.math.BigDecimal(3);
            d3.date = new Date();
            d3.str = new String("ANA MARIA");
            
            
            ArrayList lista = new ArrayList();
            lista.add(d);
            lista.add(d1);
            lista.add(d2);
            lista.add(d3);

            ReflectSorter sorter = new ReflectSorter(SimpleData.class,
                                                     "str,big", ASCEND);
            sorter.sort(lista);
            Iterator ite = lista.iterator();
            while (ite.hasNext()) {
                System.out.println(ite.next());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int compare(Object o1, Object o2) {
        Object objA;
        Object objB;
        
        // Swapping the operands reverses every field's comparison at once, so there is no need to
        // negate results.
        if (direction == ASCEND) {
            objA = o1;
            objB = o2;
        }else{
            objA = o2;
            objB = o1;
        }
        
        int ret = 0;
        try {
            // Stops at the first field whose comparison is non-zero, so later fields only break
            // ties.
            for(int i=0;i<sortingFields.length && ret==0; i++){
            
                Field f =sortingFields[i];
                Object fA = f.get(objA);
                Object fB = f.get(objB);
                
                // Nulls come before non-nulls in the chosen order, and two nulls are equal. In the
                // fB branch below, fA is always non-null, so the result there is 1.
                if (fA==null)
                    ret = fB==null?0:-1;
                else if (fB==null)
                    ret = fA==null?0:1;
                else if (fA instanceof String)
                    ret = stringCollator.compare(((String)fA).toUpperCase(),
                                               ((String)fB).toUpperCase());
                else
                    ret = ((Comparable)fA).compareTo(fB);
            
            }
            return ret;

        }catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Tipo diferente do declarado.");
        }catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Campo do critério de ordenação inacessível.");
        }
    }
    


}
