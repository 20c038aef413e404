/*
 * Reflection helpers. They gather the fields of a class and its superclasses, made accessible.
 * They index a collection into a map, by a key read from a no-argument method or made by a
 * KeyBuilder. They pass selected field values to a callback, and they reach a private method or
 * field declared on the direct superclass of an object's runtime class.
 */
package com.meldaria.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReflectUtils {
    
    public static Field[] getAllFieldsAsArray(Class classToReflect){
        
        ArrayList list = new ArrayList();
        // Walks up the hierarchy and stops before Object, so the subclass's fields come first. For
        // B extends A, the array holds B's fields, then A's.
        for(Class clazz=classToReflect; clazz != Object.class;
            clazz=clazz.getSuperclass())
        {
            Field[] fields = clazz.getDeclaredFields();
            for(int i=0; i<fields.length; i++){
                fields[i].setAccessible(true);
                list.add(fields[i]);
            }
        }
    return (Field[])list.toArray(new Field[0]);
    }

    public static Collection getAllFieldsAsCollection(Class classToReflect){
        ArrayList list = new ArrayList();
        
        for(Class clazz=classToReflect; clazz != Object.class;
            clazz=clazz.getSuperclass())
        {
            Field[] fields = clazz.getDeclaredFields();
            for(int i=0; i<fields.length; i++){
                fields[i].setAccessible(true);
                list.add(fields[i]);
            }
        }
    return list;
    }

    /**
     * Keyed by simple name. Superclasses are visited later, so if A and its subclass B both
     * declare id, the map ends up holding A's id.
     */
    public static Map getAllFieldsAsMap(Class classToReflect){
        Map map  = new HashMap();
        for(Class clazz=classToReflect; clazz != Object.class;
            clazz=clazz.getSuperclass())
        {
            Field[] fields = clazz.getDeclaredFields();
            for(int i=0; i<fields.length; i++){
                fields[i].setAccessible(true);
                map.put(fields[i].getName(),fields[i]);
        }
        }
    return map;
    }
    
    /**
     * getDeclaredMethod only finds a method declared on itemType itself. When two items yield the
     * same key, the later one replaces the earlier.
     */
    public static Map buildMapFromCollection(Collection c, Class itemType, 
                                             String getKeyMethodName)
                                             throws Exception
    {
        Map result = new HashMap();
        Method getKeyMethod = itemType.getDeclaredMethod(getKeyMethodName, null);
        
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            Object item = ite.next();
            
            Object key = getKeyMethod.invoke(item, null);
            result.put(key,item);   
        }
        return result;
    }
    
    
    public static Map buildMapFromCollection(Collection c, KeyBuilder kb) 
                                             throws Exception
    {
        return buildMapFromCollection(c,kb, HashMap.class);
    }
    
    public static Map buildMapFromCollection(Collection c, KeyBuilder kb, 
                                             Class mapClass) 
                                             throws Exception
    {
        // getConstructor only finds a public no-argument constructor, so mapClass must declare
        // one.
        Map result = (Map)mapClass.getConstructor().newInstance(null);
        
        Iterator ite = c.iterator();
        while (ite.hasNext()) {
            Object item = ite.next();
            
            Object key = kb.build(item);
            result.put(key,item);   
        }
        return result;
    }
    
    
    /**
     * Returns the name of the field whose callback returned true, or null if none stopped the
     * walk. Any name other than "*" is matched as a substring of fieldNames, so a field id also
     * matches the list "userid".
     */
    public static String fieldsIterator(Object target, Class targetClass, 
                                        String fieldNames, FieldIterator fi) 
                                        throws Exception
    {
        Collection fields = getAllFieldsAsCollection(targetClass); 
        boolean allFields = "*".equals(fieldNames);
        Iterator ite = fields.iterator();
        while (ite.hasNext()) {
            Field f = (Field)ite.next();
            if (allFields || fieldNames.indexOf(f.getName())!=-1){
                boolean terminate = fi.nextField(f.getName(), f.get(target));
                if (terminate)
                    return f.getName();
            }
            
        }
        return null;
    }
    
    /**
     * Searches only the direct superclass of the runtime class. It takes the first method with
     * that name whatever its parameters, so with overloads the pick follows getDeclaredMethods
     * order, which is unspecified.
     */
    public static Object invokeSuperPrivateMethod(String name, Object targetObj, 
                                                  Object[] params) 
                                                  throws Exception
    {
        Method mm = null;
        Method[] methods = targetObj.getClass().getSuperclass().getDeclaredMethods();   
            for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(name)) {
                        mm =  methods[i];
                        mm.setAccessible(true);
                        break;
                    }
            }
        if (mm!=null)
            return mm.invoke(targetObj, params);
        throw new IllegalStateException("Metodo não encontrado: "+name);
    }

    public static Object getSuperPrivateAttribute(String name, Object targetObj) 
                                                  throws Exception
    {
        // Like the method lookup above, this looks only at the direct superclass, not further up.
        Field f = targetObj.getClass().getSuperclass().getDeclaredField(name);  
        f.setAccessible(true);
        return f.get(targetObj);
    }

    
    /**
     * Return true from nextField to stop the walk at that field.
     */
    public interface FieldIterator {

        public boolean nextField(String fieldName, Object fieldValue);
    }

    /**
     * Gives the map key for one collection item.
     */
    public interface KeyBuilder{
        
        public Object build(Object item);
    }
}
