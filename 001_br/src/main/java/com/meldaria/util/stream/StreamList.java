/*
 * A List implementation that forwards every List method to an inner baseList and adds chainable
 * operations over it. sortStream, sort and reverse work in place and return this. filter,
 * distinct, group and count build new containers, and the map variants wrap what StreamListUtils
 * returns. The List-typed constructor keeps the given list itself, so changes made through either
 * the StreamList or the caller's reference are seen by both; the Collection constructor copies
 * instead.
 */
package com.meldaria.util.stream;

import com.meldaria.util.stream.util.StreamListUtils;
import com.meldaria.util.stream.util.transformers.ToBigDecimalTransformer;
import com.meldaria.util.stream.util.transformers.ToDoubleTransformer;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ToStringTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class StreamList<T> implements List<T>  {

    /**
     * Backing list that every delegated method reads and writes; it is protected so subclasses
     * such as NumberStreamList compute over it directly.
     */
    protected List<T> baseList;
    
    public StreamList() {
	this.baseList = new ArrayList<T>();
    }
    
    public StreamList(List<T> baseList) {
	this.ensureBaseListNotnull(baseList);
	this.baseList = baseList;
    }
    
    public StreamList(Collection<T> baseList) {
	this.ensureBaseListNotnull(baseList);
	this.baseList = new ArrayList<T>(baseList);
    }
    
    @SuppressWarnings("unchecked")
    public StreamList(T...values) {
	// Starts from a fresh ArrayList, then adds the values in argument order.
	this();
	for (T value : values) {
	    baseList.add(value);
	}
    }
    
    private void ensureBaseListNotnull(Collection<T> toTest) {
	if (toTest == null) {
	    throw new NullPointerException("Lista de StreamList nula");
	}
    }


    //--------------------------------------------------------------------//
    //+++++++++++++++++++++++++++ Lista Delegate +++++++++++++++++++++++++++
    //--------------------------------------------------------------------//
    
    public int size() {
        // The delegate methods below pass straight through, so their results, exceptions and
        // mutability are those of baseList; an unmodifiable list given to the List constructor
        // makes add and remove fail the same way.
        return baseList.size();
    }


    public boolean isEmpty() {
        return baseList.isEmpty();
    }


    public boolean contains(Object o) {
        return baseList.contains(o);
    }


    public Iterator<T> iterator() {
        return baseList.iterator();
    }


    public Object[] toArray() {
        return baseList.toArray();
    }


    /**
     * This method declares its own type parameter T, which hides the class's T; the element type
     * of the result comes from the array argument.
     */
    public <T> T[] toArray(T[] a) {
        return baseList.toArray(a);
    }


    public boolean add(T e) {
        return baseList.add(e);
    }


    public boolean remove(Object o) {
        return baseList.remove(o);
    }

    
    public boolean containsAll(Collection<?> c) {
        return baseList.containsAll(c);
    }

    
    public boolean addAll(Collection<? extends T> c) {
        return baseList.addAll(c);
    }

    
    public boolean removeAll(Collection<?> c) {
        return baseList.removeAll(c);
    }

    
    public boolean retainAll(Collection<?> c) {
        return baseList.retainAll(c);
    }

    
    public void clear() {
        baseList.clear();
    }

    
    public boolean addAll(int index, Collection<? extends T> c) {
        return baseList.addAll(index, c);
    }

    
    public T get(int index) {
        return baseList.get(index);
    }

    
    public T set(int index, T element) {
        return baseList.set(index, element);
    }

    
    public void add(int index, T element) {
        baseList.add(index, element);
    }

    
    public T remove(int index) {
        return baseList.remove(index);
    }

    
    public int indexOf(Object o) {
        return baseList.indexOf(o);
    }

    
    public int lastIndexOf(Object o) {
        return baseList.lastIndexOf(o);
    }

    
    public ListIterator<T> listIterator() {
        return baseList.listIterator();
    }

    
    public ListIterator<T> listIterator(int index) {
        return baseList.listIterator(index);
    }

    
    public List<T> subList(int fromIndex, int toIndex) {
        return baseList.subList(fromIndex, toIndex);
    }

    @Override
    public String toString() {
        return baseList.toString();
    }
    
    //--------------------------------------------------------------------//
    //++++++++++++++++++++ Interface de operações da lista ++++++++++++++++
    //--------------------------------------------------------------------//
    
    public StreamList<T> sortStream(Comparator<T> comparator) {
        // Sorts baseList in place with the given comparator and returns this, so the caller's list
        // is reordered too when it was passed in.
        Collections.sort(baseList, comparator);
        return this;
    }
    
    @SuppressWarnings("unchecked")
    public StreamList<T> sort() {
        // Sorts a copy by natural order, so every element must be Comparable with the others or
        // Arrays.sort throws ClassCastException. It then writes the sorted values back over each
        // position through the list iterator, keeping the same list object; for example, [3, 1, 2]
        // becomes [1, 2, 3] in place.
        Object[] arr = baseList.toArray();
        Arrays.sort(arr);
        ListIterator<T> ite = baseList.listIterator();
        for (int i = 0; i < arr.length; i ++) {
            ite.next();
            ite.set((T) arr[i]);
        }
        return this;
    }
    
    public StreamList<T> reverse() {
        Collections.reverse(baseList);
        return this;
    }
    
    public StreamList<T> filter(StreamListUtils.Predicate<T> predicate) {
        ArrayList<T> newList = new ArrayList<T>();
        for(T elem : baseList) {
            // Matching elements keep their order, and the result is a plain StreamList over a new
            // ArrayList even when called on a NumberStreamList.
            if(predicate.accept(elem)) {
        	newList.add(elem);
            }
        }
        
        return new StreamList<T>(newList);
    }
    
    public StreamList<T> distinct() {
        StreamList<T> result = new StreamList<T>();
        // Keeps the first occurrence of each equal value in original order, e.g. [b, a, b] gives
        // [b, a].
        doDistinct(baseList, result);
        return result;
    }
    
    public Map<String, StreamList<T>> group(final ToStringTransformer<T> keyBuilder) {
        
        // HashMap keys carry no order, but inside each group the elements stay in list order.
        final HashMap<String, StreamList<T>> grouped = new HashMap<String, StreamList<T>>();
        
        this.forEach(new EachIterator<T>() {
            public void next(T next) {
        	String key = keyBuilder.transform(next);
        	StreamList<T> list = grouped.get(key);
        	if (list == null) {
        	    list = new StreamList<T>();
        	    grouped.put(key, list);
        	}
        	list.add(next);
            }
        });
        
        return grouped;
    }
    
    public Map<String, Integer> count(final ToStringTransformer<T> keyBuilder) {
        
        final HashMap<String, Integer> result = new HashMap<String, Integer>();
        
        this.forEach(new EachIterator<T>() {
            public void next(T next) {
        	String key = keyBuilder.transform(next);
        	Integer count = result.get(key);
        	if (count == null) {
        	    count = 0;
        	}
        	
        	// The pre-increment adds one to the running count; for keys a, b, a the map ends as
        	// {a=2, b=1}.
        	count = ++count;
        	
        	result.put(key, count);
            }
        });
        
        return result;
    }
    
    public BigDecimal sum(ToBigDecimalTransformer<T> toBigDecimalTransformer) {
        BigDecimal sum = BigDecimal.ZERO;
        for (T value : baseList) {
            // Each element's transformed value is added to a running total that starts at zero, so
            // an empty list sums to 0.
            sum = sum.add(toBigDecimalTransformer.transform(value));
        }
        return sum;
    }
    
    public void forEach(EachIterator<T> iterator) {
        for (T value : baseList) {
            iterator.next(value);
        }
    }
    
    protected void doDistinct(Collection<T> list, Collection<T> distinct) {
	for(T elem : list) {
            // contains() uses equals and checks each element against all those kept so far, so the
            // work grows with the square of the size.
            if(!distinct.contains(elem)) {
        	distinct.add(elem);
            }
        }
    }
    
    public <E> StreamList<E> map(ValueTransformer<T, E> transformer) {
        return new StreamList<E>(StreamListUtils.map(baseList, transformer));
    }
    
    public NumberStreamList<Integer> mapToInt(final ToIntegerTransformer<T> transformer) {
        return StreamListUtils.mapToInt(baseList, transformer);
    }
    
    public NumberStreamList<Double> mapToDouble(final ToDoubleTransformer<T> transformer) {
        return StreamListUtils.mapToDouble(baseList, transformer);
    }
    
    public NumberStreamList<BigDecimal> mapToBigDecimal(final ToBigDecimalTransformer<T> transformer) {
        return StreamListUtils.mapToBigDecimal(baseList, transformer);
    }
    
    public StreamList<String> mapToString(final ToStringTransformer<T> transformer) {
        return StreamListUtils.mapToString(baseList, transformer);
    }
    
}
