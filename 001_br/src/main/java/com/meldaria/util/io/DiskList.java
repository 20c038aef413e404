/*
 * Stores a list of objects in a temporary random-access file, keeping in memory only a Row per
 * element (file offset, serialized length and key array) plus a cache of up to bufSize
 * deserialized objects. add appends an object serialized through the supplied ObjectIO and records
 * its Row. get fills the cache window around the requested index through updateBuffer and
 * getObject, and set rewrites an element at its old offset. Sorting and removal only reorder or
 * drop Row entries, so they reset the cache window, and a later get reloads it. Many List
 * operations throw UnsupportedOperationException.
 */
package com.meldaria.util.io;

import com.meldaria.util.CustomByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DiskList implements List {
	private static final int INSERTIONSORT_THRESHOLD = 7;
	
	private int numAdds;
	private int numSets;
	private int numGets;
	private int bufSize;
	/**
	 * iniBufIndex and endBufIndex are the inclusive list indexes held from buffer slot 0 onward;
	 * MAX_VALUE and MIN_VALUE mark an empty window, so every index tests as outside it.
	 */
	private int iniBufIndex;
	private int endBufIndex;
	private File diskFile;
	private List rows;
	private Object[] buffer;
	private ObjectIO objectIO;
	private RandomAccessFile file;
	private ByteArrayInputStream inputStream;
	private CustomByteArrayOutputStream outputStream;
	private byte[] inputStreamBuff;
	/**
	 * Upper bound on one serialized row's byte count, since getObject reads a row into a byte
	 * array of this size.
	 */
	private int maxRowLength;
	
	public DiskList(ObjectIO objectIO, int bufSize, int maxRowLength) {
		this.objectIO = objectIO;
		// A non-positive buffer size is raised to 1, while a non-positive maxRowLength is rejected
		// with an exception.
		if(bufSize<=0) {
			bufSize = 1;
		}
		if(maxRowLength<=0) {
			throw new IllegalArgumentException("O maior conteúdo de cada linha deve ser maior que zero.");
		}
		this.bufSize = bufSize;
		this.maxRowLength = maxRowLength;
		this.rows = new ArrayList();
		this.buffer = new Object[bufSize];
		this.iniBufIndex = Integer.MAX_VALUE;
		this.endBufIndex = Integer.MIN_VALUE;
		this.numAdds = 0;
		this.numSets = 0;
		this.numGets = 0;
	}
	
	public boolean add(Object o) {
		try {
			// The temp file and its streams are created lazily on the first add, and again after
			// close has set file back to null.
			if(file==null) {
				diskFile = File.createTempFile("DiskList", "tmp");
				file = new RandomAccessFile(diskFile, "rw");
				outputStream = new CustomByteArrayOutputStream(maxRowLength);
				inputStreamBuff = new byte[this.maxRowLength];
				inputStream = new ByteArrayInputStream(inputStreamBuff);
				// Marks position 0 so the reset in getObject rewinds the stream for the next read.
				inputStream.mark(0);
			}
			// Alocar um novo espaço no fim do arquivo
			file.seek(file.length() + 1);
			// Gravar o objeto no arquivo
			Long offset = new Long(file.getFilePointer());
			// The output stream is reused across calls, so it is cleared before each object; its
			// size afterwards becomes the row length used to read the object back.
			outputStream.reset();
			objectIO.writeObject(new DataOutputStream(outputStream),o);
			// Guardar o objeto na lista de objetos
			rows.add(new Row(offset,objectIO.getPKsList(o),outputStream.size()));
			file.write(outputStream.getInternalBuffer());
			numAdds++;
			return true;
		} catch(Exception e) {
			IllegalStateException error = new IllegalStateException(); 
			error.initCause(e);
			throw error;
		}
	}
	
	public void add(int index, Object element) {
		throw new UnsupportedOperationException();
	}
	
	public boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}
	
	public boolean addAll(int index, Collection c) {
		throw new UnsupportedOperationException();
	}
	
	public void clear() {
		try {
			if(file!=null) {
				// Truncating the file and dropping every Row empties the list; the counters
				// reported by getInfo are kept.
				file.setLength(0);
			}
			rows.clear();
			iniBufIndex = Integer.MAX_VALUE;
			endBufIndex = Integer.MIN_VALUE;
		} catch(Exception e) {
			IllegalStateException error = new IllegalStateException(); 
			error.initCause(e);
			throw error;
		}
	}
	
	public void close() {
		try {
			if(file!=null) {
				// After close the temp file is deleted, but a later add starts a fresh one.
				file.close();
				file = null;
			}
			if(diskFile!=null) {
				diskFile.delete();
				diskFile = null;
			}
			rows.clear();
			iniBufIndex = Integer.MAX_VALUE;
			endBufIndex = Integer.MIN_VALUE;
		} catch(IOException e) {
			IllegalStateException error = new IllegalStateException(); 
			error.initCause(e);
			throw error;
		}
	}
	
	public boolean contains(Object o) {
		throw new UnsupportedOperationException();
	}
	
	public boolean containsAll(Collection c) {
		throw new UnsupportedOperationException();
	}
	
	public Object get(int index) {
		rangeCheck(index);
		// Moves the cached window so it covers index, which keeps the slot index-iniBufIndex
		// inside buffer.
		updateBuffer(index);
		numGets++;
		return buffer[index-iniBufIndex];
	}
	
	public String getInfo() {
		return "numLinhas=" + rows.size() + ", numSets=" + numSets + ", numAdds=" + numAdds + ", numGets=" + numGets;
	}
	
	/**
	 * Returns the key array captured by getPKsList when the element was last added or set, without
	 * reading the file.
	 */
	public Object[] getPKs(int index) {
		rangeCheck(index);
		return ((Row)rows.get(index)).pks;
	}
	
	public int indexOf(Object o) {
		throw new UnsupportedOperationException();
	}
	
	public boolean isEmpty() {
		return rows.isEmpty();
	}
	
	public Iterator iterator() {
		return new Iterator() {
			Iterator rowsIterator = rows.iterator();
			
			public boolean hasNext() {
				return rowsIterator.hasNext();
			}
			
			// Each element is read straight from disk, bypassing the cache window and leaving it
			// unchanged.
			public Object next() {
				Row row = (Row) rowsIterator.next();
				return getObject(row);
			}
			
			public void remove() {
				rowsIterator.remove();
				// Removing a row shifts later indexes, so the window is invalidated.
				iniBufIndex = Integer.MAX_VALUE;
				endBufIndex = Integer.MIN_VALUE;
			}
		};
	}
	
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException();
	}
	
	public ListIterator listIterator() {
		throw new UnsupportedOperationException();
	}
	
	public ListIterator listIterator(int index) {
		throw new UnsupportedOperationException();
	}
	
	public Object remove(int index) {
		rangeCheck(index);
		// The object is read before its Row is dropped; its bytes stay in the file and only the
		// index entry goes.
		Object o = getObject((Row)rows.get(index));
		rows.remove(index);
		iniBufIndex = Integer.MAX_VALUE;
		endBufIndex = Integer.MIN_VALUE;
		return o;
	}
	
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}
	
	public boolean removeAll(Collection c) {
		throw new UnsupportedOperationException();
	}
	
	public void removeWithoutReturn(int index) {
		rangeCheck(index);
		rows.remove(index);
		iniBufIndex = Integer.MAX_VALUE;
		endBufIndex = Integer.MIN_VALUE;
	}
	
	public boolean retainAll(Collection c) {
		throw new UnsupportedOperationException();
	}
	
	public Object set(int index, Object o) {
		try {
			rangeCheck(index);
			Row row = (Row)rows.get(index);
			// The new bytes are written at the row's existing offset, so this index keeps its file
			// position.
			file.seek(row.offset);
			outputStream.reset();
			objectIO.writeObject(new DataOutputStream(outputStream),o);
			rows.set(index,new Row(row.offset,objectIO.getPKsList(o),outputStream.size()));
			file.write(outputStream.getInternalBuffer());
			// Keeps the cached copy in step when the index lies in the current window.
			if(index>=iniBufIndex && index<=endBufIndex) {
				buffer[index-iniBufIndex] = o;
			}
			numSets++;
		} catch(Exception e) {
			IllegalStateException error = new IllegalStateException(); 
			error.initCause(e);
			throw error;
		}
		return null;
	}
	
	public int size() {
		return rows.size();
	}

	/**
	 * Sorts by comparing deserialized objects, so each comparison reads both rows from the file.
	 * Only the Row order changes and the file contents stay where they are. aux is a copy that
	 * serves as the alternate merge buffer, and rows ends up sorted.
	 */
	public void sort(Comparator c) {
		List source = this.rows;
		List aux = new ArrayList();
		aux.addAll(source);
		mergeSort(aux,source,0,source.size(),0,c);
		iniBufIndex = Integer.MAX_VALUE;
		endBufIndex = Integer.MIN_VALUE;
	}
	
	/**
	 * Orders rows by their stored key arrays, so no file reads are needed; the wrapper passes each
	 * Row's pks to the comparator.
	 */
	public void sortByPKs(final Comparator c) {
		List source = this.rows;
		List aux = new ArrayList();
		aux.addAll(source);
		mergeSortByPKs(aux,source,0,source.size(),0, new Comparator() {
			public int compare(Object o1, Object o2) {
				Row r1 = (Row) o1;
				Row r2 = (Row) o2;
				return c.compare(r1.pks, r2.pks);
			}
		});
		iniBufIndex = Integer.MAX_VALUE;
		endBufIndex = Integer.MIN_VALUE;
	}
	
	public List subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}
	
	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}
	
	public Object[] toArray(Object[] a) {
		throw new UnsupportedOperationException();
	}

	private Object getObject(Row row) {
		try {
			file.seek(row.offset);
			// Reads exactly the stored length into the byte array behind inputStream, and
			// readObject then decodes it from position 0.
			file.read(inputStreamBuff, 0, row.rowLength);
			return objectIO.readObject(new DataInputStream(inputStream));
		} catch(Exception e) {
			IllegalStateException error = new IllegalStateException(); 
			error.initCause(e);
			throw error;
		} finally {
			// Rewinds to the mark at 0 even on failure, so the next read starts at the beginning.
			inputStream.reset();
		}
	}
	
	/**
	 * Alternating merge sort: each level sorts the halves into src, then merges them into dest.
	 * Runs shorter than 7 are insertion-sorted in place in dest. off shifts src indexes relative
	 * to dest; the top call passes 0 and recursion negates it. If the last element of the left
	 * half is no greater than the first of the right, the halves are copied without merging. Ties
	 * take from the left half, so equal elements keep their order.
	 */
	private void mergeSort(List src, List dest, int low, int high, int off, Comparator c) {
        int length = high - low;

        // Ordenação por inserção para trechos pequenos
        if (length < INSERTIONSORT_THRESHOLD) {
        	for (int i=low; i<high; i++)
        		for (int j=i; j>low && c.compare(getObject((Row)dest.get(j-1)), getObject((Row)dest.get(j))) > 0; j--)
        			swap(dest, j, j-1);
            return;
        }

        // Ordenar recursivamente cada metade
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, -off, c);
        mergeSort(dest, src, mid, high, -off, c);

        // Se as duas metades já estão em ordem, basta copiar a fonte para o dest.
        if (c.compare(getObject((Row)src.get(mid-1)), getObject((Row)src.get(mid))) <= 0) {
            for (int i=0; i<length; i++)
            	dest.set(i+destLow, src.get(i+low));
            return;
        }

        // Intercalando
        int p = low;
        int q = mid;
        for (int i=destLow; i<destHigh; i++) {
            if (q < high &&
                (p >= mid || c.compare(getObject((Row)src.get(p)), getObject((Row)src.get(q))) > 0))
            	dest.set(i, src.get(q++));
            else
            	dest.set(i, src.get(p++));
        }
    }
	
	/**
	 * Same algorithm as mergeSort, but the comparator receives Row objects directly.
	 */
	private void mergeSortByPKs(List src, List dest, int low, int high, int off, Comparator c) {
        int length = high - low;

        // Ordenação por inserção para trechos pequenos
        if (length < INSERTIONSORT_THRESHOLD) {
        	for (int i=low; i<high; i++)
        		for (int j=i; j>low && c.compare(dest.get(j-1), dest.get(j)) > 0; j--)
        			swap(dest, j, j-1);
            return;
        }

        // Ordenar recursivamente cada metade
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSortByPKs(dest, src, low, mid, -off, c);
        mergeSortByPKs(dest, src, mid, high, -off, c);

        // Se as duas metades já estão em ordem, basta copiar a fonte para o dest.
        if (c.compare(src.get(mid-1), src.get(mid)) <= 0) {
            for (int i=0; i<length; i++)
            	dest.set(i+destLow, src.get(i+low));
            return;
        }

        // Intercalando
        int p = low;
        int q = mid;
        for (int i=destLow; i<destHigh; i++) {
            if (q < high &&
                (p >= mid || c.compare(src.get(p), src.get(q)) > 0))
            	dest.set(i, src.get(q++));
            else
            	dest.set(i, src.get(p++));
        }
    }

    private void rangeCheck(int index) {
        if (index >= rows.size() || index<0)
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+rows.size());
    }

    private void swap(List x, int i, int j) {
        Object temp = x.get(i);
        x.set(i, x.get(j));
        x.set(j, temp);
    }
	
	/**
	 * When index is outside the current window, loads a window of up to bufSize objects roughly
	 * centred on it and reuses overlapping entries. With bufSize 10 and 100 rows, index 25 gives
	 * window 20..29. Index 3 gives 0..9 because the start is clamped to 0, and near the end the
	 * window is cut at the last row.
	 */
	private void updateBuffer(int index) {
		if(index<iniBufIndex ||
				index>endBufIndex) {
			// Novos índices do buffer
			int newIniBufIndex = index-(bufSize/2)<0?0:index-(bufSize/2);
			int newEndBufIndex = newIniBufIndex+bufSize-1>=rows.size()?rows.size()-1:
				newIniBufIndex+bufSize-1;
			
			// Verificar se o novo buffer começa dentro do buffer existente
			if(newIniBufIndex>=iniBufIndex && newIniBufIndex<=endBufIndex) {
				// Copiar a parte existente
				for(int i=newIniBufIndex;i<=endBufIndex;i++) {
					buffer[i-newIniBufIndex] = buffer[i-iniBufIndex];
				}
				// Pegar o final do novo buffer que não existe
				for(int i=endBufIndex+1;i<=newEndBufIndex;i++) {
					buffer[i-newIniBufIndex] = getObject((Row)rows.get(i));
				}
			} else if(newEndBufIndex<=endBufIndex && newEndBufIndex>=iniBufIndex) {
				for(int i=newEndBufIndex;i>=iniBufIndex;i--) {
					buffer[i-newIniBufIndex] = buffer[i-iniBufIndex];
				}
				// Pegar o início do novo buffer que não existe
				for(int i=newIniBufIndex;i<iniBufIndex;i++) {
					buffer[i-newIniBufIndex] = getObject((Row)rows.get(i));
				}
			} else {
				for(int i=newIniBufIndex;i<=newEndBufIndex;i++) {
					buffer[i-newIniBufIndex] = getObject((Row)rows.get(i));
				}
			}
			this.iniBufIndex = newIniBufIndex;
			this.endBufIndex = newEndBufIndex;
		}
	}
	
	/**
	 * writeObject and readObject must be inverses, and one serialized object must fit in
	 * maxRowLength bytes for getObject to read it back.
	 */
	public static interface ObjectIO {
		public void writeObject(DataOutputStream output,Object obj) throws Exception;
		public Object readObject(DataInputStream input) throws Exception;
	    public Object[] getPKsList(Object obj);
	}
	
	/**
	 * Index entry for one element: where its bytes start in the file, how many bytes were written,
	 * and its key array.
	 */
	public static class Row {
		private Object[] pks;
		private Long offset;
		private int rowLength;
		
		public Row(Long offset,Object[] pks,int rowLength) {
			this.offset = offset;
			this.pks = pks;
			this.rowLength = rowLength;
		}
		
		public int getLength() {
			return this.rowLength;
		}
		
		public Long getOffset() {
			return this.offset;
		}
		
		public Object[] getPks() {
			return this.pks;
		}
	}
}
