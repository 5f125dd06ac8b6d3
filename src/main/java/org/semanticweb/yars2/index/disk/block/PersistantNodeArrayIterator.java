package org.semanticweb.yars2.index.disk.block;

import java.io.IOException;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;

/**
 * Passes the input on and writes every statement it hands out to a block file, which is closed
 * when the input is exhausted if closeAtEnd is set.
 */
public class PersistantNodeArrayIterator implements Iterator<Node[]> {
	private Iterator<Node[]> _in;
	private NodeBlockOutputStream _out;
	private boolean _close;
	
	public PersistantNodeArrayIterator(Iterator<Node[]> in, NodeBlockOutputStream out, boolean closeAtEnd){
		_in = in;
		_out = out;
		_close = closeAtEnd;
	}

	public boolean hasNext() {
		boolean hn = _in.hasNext();
		if (!hn && _close){
			_close = false;
			try {
				_out.close();
			} catch (IOException e){
				throw new RuntimeException(e);
			}
		}
		return hn;
	}

	public Node[] next() {
		Node[] next = _in.next();
		try {
			_out.write(next);
		} catch (IOException e){
			throw new RuntimeException(e);
		}
		return next;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	public String getFileName(){
		return _out.toString();
	}
}
