package edu.fenmeno.pipes;

import com.tinkerpop.pipes.AbstractPipe;

/**
 * Prints each object to standard output and passes it on.
 */
public class PrintPipe extends AbstractPipe<Object, Object> {

	@Override
	protected Object processNextStart() {
		Object next = this.starts.next();
		System.out.println(next);
		return next;
	}
}
