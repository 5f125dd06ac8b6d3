/*
 * Walks every statement of a block input stream in file order, starting at the stream's start
 * position and reading each further block from the current file pointer. The constructor and
 * restart load the first statement into _current, and next returns it while copying the following
 * one, so hasNext tells whether a statement is still held. With autoClose set, the constructor or
 * next closes the stream once a read fails or no data is left.
 */
package org.semanticweb.yars2.index.disk;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

/**
 * Standard full index scan iterator
 */

public class QuadStringScanIterator implements Iterator<Node[]> {
	private NodeBlockInputStream _in;
	private Node[] _block;
	private int _pos;
	private Node[] _current;
	private boolean _hasNext;
	private boolean _autoClose = false;
	
	public QuadStringScanIterator(NodeBlockInputStream in) 
	throws IOException {
		this(in,false);
	}
	
	public QuadStringScanIterator(NodeBlockInputStream in, boolean autoclose) 
	throws IOException {
		_autoClose = autoclose;
		_in = in;
		// A statement length of Integer.MIN_VALUE falls back to four nodes; next copies
		// _current.length nodes, so this length drives every step.
		if (in.getStatementLength()==Integer.MIN_VALUE)
			_current = new Node[4];
		else
			_current = new Node[in.getStatementLength()];
		
		_hasNext = false;
		
		_block = _in.readNodes(_in.getStartPosition());
		_pos = 0;
		
		if (_block!=null) {
			if (_pos<_block.length) {
				System.arraycopy( _block, _pos, _current, 0, _current.length );
				_pos += _current.length;
				_hasNext = true;
			} else
				_hasNext = false;
		}
		// An empty stream leaves nothing to return, so with autoClose set it is closed right away.
		if (!_hasNext && _autoClose)
			_in.close();
	}
	
	public NodeBlockInputStream getNodeBlockInputStream() {
		return _in;
	}
	
	@Override
	public boolean hasNext() {
		return _hasNext;
	}
	
	@Override
	public Node[] next() {
		Node result[] = new Node[_current.length];
		
		if (_hasNext && _block!=null) {
			System.arraycopy( _current, 0, result, 0, _current.length );
			
			if ( _pos >= _block.length ) {
				try {
					// Each following block is read from the current file pointer, so the scan
					// moves through the file in order without a sparse index.
					_block = (_in.readNodes(_in.getFilePointer()));
				} catch ( IOException e ) {
					_hasNext = false;
					if (_autoClose)
						try {
							_in.close();
						} catch (IOException e1) {
							System.err.println("Error closing file after scan!");
						}
				} catch (ArrayIndexOutOfBoundsException ae) {
					_hasNext = false;
					if (_autoClose)
						try {
							_in.close();
						} catch (IOException e) {
							System.err.println("Error closing file after scan!");
						}
				}
				
				// reset pos
				_pos = 0;
				
				// check again
				if (_block==null) {
					_hasNext = false;
					if (_autoClose)
						try {
							_in.close();
						} catch (IOException e) {
							System.err.println("Error closing file after scan!");
						}
				}
			} 
			
			// After a failed read, _block keeps the old array and _pos is reset to 0, so this
			// check on _hasNext is what stops that old block from being copied again.
			if (_hasNext) {
				try {
					System.arraycopy( _block, _pos, _current, 0, _current.length );
					_pos += _current.length;
				} catch (ArrayIndexOutOfBoundsException ioob) {
					ioob.printStackTrace();
					System.err.println("tried to copy from pos "+_pos+" but didn't work");
					System.err.println("_current length "+_current.length);
					System.err.println("_block length "+_block.length);
					for (int i=0; i<_block.length; i++) {
						System.err.println(_block[i]);
					}
					_hasNext = false;
				}
			}
			
			return result;
		} else {
			throw new NoSuchElementException();
		}
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}
	
	public void restart() throws IOException {
		// Unlike the constructor, an empty stream here is not closed, even with autoClose set.
		_in.restart();
		
		if (_in.getStatementLength()==Integer.MIN_VALUE)
			_current = new Node[4];
		else
			_current = new Node[_in.getStatementLength()];
		
		_hasNext = false;
		
		_block = _in.readNodes(_in.getStartPosition());
		_pos = 0;
		
		if (_block!=null) {
			if (_pos<_block.length) {
				System.arraycopy( _block, _pos, _current, 0, _current.length );
				_pos += _current.length;
				_hasNext = true;
			} else
				_hasNext = false;
		}
	}
}
