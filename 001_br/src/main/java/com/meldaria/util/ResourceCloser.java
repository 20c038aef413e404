/*
 * Keeps a stack of checkpoints for each thread. add registers a resource with the innermost open
 * checkpoint, and endCheckpoint pops that checkpoint and closes each item in the order it was
 * added, ignoring failures. startCheckpoint and endCheckpoint must be paired on the same thread,
 * since endCheckpoint on an empty stack throws EmptyStackException.
 */
package com.meldaria.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ResourceCloser 
{
	private static ThreadLocal<Stack> checkpoints = new ThreadLocal<Stack>() { public Stack initialValue() { return new Stack(); } };

	public interface Closeable
	{
		void closeIt();
	}
	
	public static void startCheckpoint()
	{
		checkpoints.get().push( new ArrayList() );
	}

	public static void endCheckpoint()
	{
		List items = (List) checkpoints.get().pop();
		for( Object o : items )
		{
			try
			{
				if( o instanceof AutoCloseable )
					((AutoCloseable)o).close();
				else if( o instanceof Connection )
					((Connection)o).close();
				else if( o instanceof Closeable )
					((Closeable)o).closeIt();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * With no checkpoint open, the object is not recorded and will not be closed by this class.
	 */
	public static void add(Object o)
	{
		Stack cpoints = checkpoints.get();
		if( ! cpoints.isEmpty() )
		{
			List<Object> current = (List) cpoints.peek();
			current.add( o );	
		}
	}
}
