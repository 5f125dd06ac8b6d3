package org.semanticweb.yars2.index.disk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.NodeArrayIterator;
import org.semanticweb.yars2.index.TypeRestriction;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.lookup.BinarySearch;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;

/**
 * Iterator over the statements of an index within a start/end range.
 */

public class QuadStringRangeIterator implements NodeArrayIterator {
	/**
	 * Statements are read block by block; _blockIndex is the sparse index entry of the block to
	 * load after the current one.
	 */
	private NodeBlockInputStream _in;
	private SparseIndex _sparse;
	private Node[] _block;
	private int _blockIndex = 0;
	
	private IndexPatternMatcher.Element[] _order;
	
	/**
	 * _pos is the offset in _block of the next statement to copy; _current holds the statement
	 * that next() returns, read one step ahead.
	 */
	private int _pos;
	private Node[] _current;
	private Node[] _key;
	private Node[] _start;
	private Node[] _end;
	private boolean _hasNext;
	// true for an empty range; every lookup then finds nothing
	private boolean _empty;
	
	// if true, start is inclusive 
	private boolean _sinc;
	// if true, end is inclusive 
	private boolean _einc;
	
	private Variable[] _mask;
	
	/**
	 * Positions in _key that hold join literals; _joinVars holds the matching variables in the
	 * same order.
	 */
	int[] _join;
	private Variable[] _joinVars;
	private int _stmtlength;
	
	
	/**
	 * 
	 * @param qsi
	 * @param key
	 * @param start
	 * @param end
	 * @throws IOException
	 */
	protected QuadStringRangeIterator( QuadStringIndex qsi, Node[] key, Node[] start, Node[] end )
	throws IOException {
		this(qsi,key,start,true,end,true,null);
	}
	
	/**
	 * 
	 * @param qsi	
	 * @param key
	 * @param start
	 * @throws IOException
	 */
	protected QuadStringRangeIterator( QuadStringIndex qsi, Node[] key, Node[] start )
	throws IOException {
		this(qsi,key,start,true,null,true,null);
	}
	
	/**
	 * 
	 * @param qsi
	 * @param key
	 * @param start
	 * @param sinc
	 * @throws IOException
	 */
	protected QuadStringRangeIterator( QuadStringIndex qsi, Node[] key, Node[] start, boolean sinc )
	throws IOException {
		this(qsi,key,start,sinc,null,true,null);
	}
	
	/**
	 * 
	 * @param qsi
	 * @param key
	 * @param start
	 * @param sinc
	 * @param end
	 * @param einc
	 * @throws IOException
	 */
	protected QuadStringRangeIterator( QuadStringIndex qsi, Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc )
	throws IOException {
		this(qsi,key,start,sinc,end,einc,null);
	}
	
	/**
	 * 
	 * @param qsi
	 * @param key
	 * @param start
	 * @param sinc
	 * @param end
	 * @param einc
	 * @param mask
	 * @throws IOException
	 */
	protected QuadStringRangeIterator(QuadStringIndex qsi, Node[] key, Node[] start, boolean sinc, Node[] end, boolean einc, Variable[] mask) 
	throws IOException {
		
		_mask = mask;
		
		_sinc = sinc;
		_einc = einc;
		
		_sparse = qsi.getSparseList();
		_in = qsi.getNodeBlockInputStream();
		_order = qsi.getOrder();
		
		_start = start;
		_end = end;
		_key = key;
		
		_hasNext = false;
		
		_stmtlength = _in.getStatementLength();
		
		// TODO hack
		if (_stmtlength == Integer.MIN_VALUE)
			_stmtlength = 4;
		_current = new Node[_stmtlength];
		
		// check if valid range
		if (_start != null && _end != null) {
			// A range with start after end, or with equal bounds and either bound exclusive, is
			// empty: marked here, it leaves hasNext false on every lookup.
			if (NodeComparator.NC_VAR.compare(_start,_end)>0)
				_empty = true;
			else if (NodeComparator.NC_VAR.compare(_start,_end)==0 && (_sinc==false||_einc==false)) 
				_empty = true;
		}
		
		_join = findJoinVars();
		
		// With join variables the key is incomplete, so the first lookup waits for
		// reset(joinVals).
		if (_join.length==0) {
			getFirstResult();
		}
	}
	
	
	/**
	 * find the join literals in the key
	 * @return location of join vars
	 */
	private int[] findJoinVars() {
		// Scans the key left to right, so join positions come out in key order, which is the order
		// reset(joinVals) expects its values in.
		ArrayList<Integer> join = new ArrayList<Integer>();
		ArrayList<Variable> joinVars = new ArrayList<Variable>();
		
		for (int i=0; i<_key.length; i++) {		
			if (_key[i] instanceof Literal && Variable.isJoinLiteral((Literal) _key[i])) {
				join.add(i);
				joinVars.add(Variable.fromJoinLiteral((Literal) _key[i]));
			}
		}
		
		int joins[] = new int[join.size()];
		for(int i=0; i<joins.length; i++) {
			joins[i] = join.get(i);
		}
		
		_joinVars = new Variable[joinVars.size()];
		joinVars.toArray(_joinVars);
		
		return joins;
	}
	
	@Override
	public boolean reset(Node[] joinVals) throws IOException {
		if (joinVals.length != _join.length)
			throw new RuntimeException("Incorrect number of join valuations!");
		
		// Each value is written into the key, start and end arrays themselves at its join
		// position, then the search starts again from the index.
		for (int i=0; i<joinVals.length; i++) {
			_key[_join[i]] = joinVals[i];
			if (_start!=null) _start[_join[i]] = joinVals[i];
			if (_end!=null) _end[_join[i]] = joinVals[i];
		}
		
		getFirstResult();
		
		return _hasNext;
	}
	
	@Override
	public boolean reset() throws IOException {
		getFirstResult();
		
		return _hasNext;
	}

	@Override
	public Variable[] getJoinVars() {
		return _joinVars;
	}
	
	/**
	 * get first result
	 * @throws IOException
	 */
	public void getFirstResult() throws IOException {
		_hasNext = false;
		if (_empty)
			return;
		// check for type-ordering restrictions
		if (TypeRestriction.restricted(Yars2.ELEMENT_TYPE_RESTRICTIONS,_order,_key)) {
			// A key that breaks the element type restrictions for this index order can match
			// nothing, so no block is read.
			_hasNext = false;
			return;
		}
		
		int blockIndex;
		
		// find block to start looking in
		if (_start!=null)
			blockIndex = BinarySearch.binarySearch(_start,_sparse);
		else if (_key!=null && _key.length<=0)
			blockIndex = 0;
		else
			blockIndex = BinarySearch.binarySearch(_key,_sparse);
			
		// check for empty index
		if (blockIndex==Integer.MIN_VALUE)
			return;
		
		// if key is last in set
		else if (blockIndex>=_sparse.size())
			return;
		
		// check first preceding (use next sequential block for safety anyway)
		boolean checkNext = true;
		
		// Steps back one block because matches may begin in the block before the one found. A
		// negative result r becomes block -r-1, e.g. -3 gives block 2, and the following block is
		// then not tried.
		if (blockIndex>0)
			blockIndex--;
		if (blockIndex<0) {
			checkNext = false;
			blockIndex *= -1;
			blockIndex--;
		}
		
		// position to block to start at
		_blockIndex = blockIndex;		// prepare for next block
		_block = (_in.readNodes(_sparse.getPosition(blockIndex)));	// read block
		_blockIndex++;					// set to point to the next block
			
		_pos = 0;	// set to the beginning of block
		
		//if happens when dummy placed in sparse and empty statement file
		if (_block!=null) 
			_hasNext = findKeyInBlock();
		
		// advance one more if necessary
		if (!_hasNext&&checkNext&&blockIndex+1<_sparse.size()) {
			// If the first block held no match, the next block is tried.
			_block = (_in.readNodes(_sparse.getPosition(blockIndex+1)));
			_blockIndex = blockIndex + 2;
			_pos = 0;		
			
			if (_block!=null) 
				_hasNext = findKeyInBlock();
		}
	}
	
	@Override
	public Variable[] getMask() { return _mask; }
	@Override
	public Node[] getKey() { return _key; }
	
	private boolean findKeyInBlock()
	throws IOException {
		if ( _block != null ) {
			int pos;
			
			// find position in block
			if (_start!=null)
				pos = BinarySearch.binarySearch(_start,_block,_stmtlength);
			else if (_key!=null && _key.length>0)
				pos = BinarySearch.binarySearch(_key,_block,_stmtlength);
			else
				pos = 0;
			
			// look for result; 0 is a hit only if the first statement matches
			Node[] k = _start!=null ? _start : _key;
			if (pos < 0 || (pos==0 && k!=null && k.length>0 && NodeComparator.NC_VAR.compare(k, java.util.Arrays.copyOf(_block, _stmtlength))!=0)) {
				// A negative position means no exact hit. Without a start there is then no match.
				// With a start, the negated value is used as the offset of the statement to test
				// against end, or against the key when there is no end.
				if (_start==null)
					return false;
				else {
					pos *= -1;
					// no statement of this block is above start: the first of the next block is
					if (pos >= _block.length) {
						if (_blockIndex >= _sparse.size() || (_block = _in.readNodes(_sparse.getPosition(_blockIndex++))) == null)
							return false;
						pos = 0;
					}
					System.arraycopy( _block, pos, _current, 0, _current.length );
					_pos = pos + _stmtlength;
					if (_end!=null) {
						// The first candidate is accepted only if it is below end, or equal to it
						// with end inclusive.
						int c = NodeComparator.NC_VAR.compare(_end,_current);
						if (c<0)
							return false;
						else if (c==0 && _einc==false)
							return false;
						else
							return true;
					} else {
						if (_key==null || _key.length==0)
							return true;
						int c = NodeComparator.NC_VAR.compare(_key,_current);
						if (c==0)
							return true;
						else
							return false;
					}
				}
			}
			// found it, skip it if start is exclusive
			else {
				_pos = pos;
				
		        System.arraycopy( _block, _pos, _current, 0, _stmtlength );
				_pos += _stmtlength;
				
				// An exact hit on an exclusive start is skipped. _hasNext is set first because
				// next() throws NoSuchElementException otherwise, and next() recomputes it for the
				// following statement.
				if (_start!=null && _sinc==false) {
					_hasNext = true;
					while (_hasNext && NodeComparator.NC_VAR.compare(_start,_current)==0)
						next();
					return _hasNext;
				}
				else
					return true;
			}
		} else
			return false;
	}
	
	@Override
	public boolean hasNext() {
		return _hasNext;
	}
	
	@Override
	public Node[] next() {
	        // Returns the statement read ahead in _current, then reads the following one to decide
	        // hasNext.
	        Node result[] = new Node[_current.length];
	        
			if (_hasNext && _block!=null) {
				System.arraycopy( _current, 0, result, 0, _current.length );
				
				// When the block is used up, the next block from the sparse index is loaded. A
				// read failure, or an entry past the end of the sparse index, ends iteration but
				// still returns the current result.
				if ( _pos >= _block.length ) {
					try {
						_block = (_in.readNodes(_sparse.getPosition(_blockIndex)));
						
						_blockIndex++;
						
					} catch ( IOException e ) {
						_hasNext = false;
						return result;
					} catch (ArrayIndexOutOfBoundsException ae) {
						_hasNext = false;
						return result;
					}
					
					// reset pos
					_pos = 0;
					
					// check again
					if ( _block==null ) {
						_hasNext = false;
						return result;			
					}
				} 
				
				try {
					System.arraycopy( _block, _pos, _current, 0, _current.length );
					_pos += _stmtlength;
				} catch (ArrayIndexOutOfBoundsException ioob) {
					ioob.printStackTrace();
					System.err.println("tried to copy from pos "+_pos+" but didn't work");
					System.err.println("_current length "+_current.length);
					System.err.println("_block length "+_block.length);
					_hasNext = false;
					return result;
				}
				
				// Iteration continues while the statement is below end, or equal with end
				// inclusive. Without an end it continues only while the statement compares equal
				// to the key.
				if (_end!=null) {
					int comp = NodeComparator.NC_VAR.compare(_end,_current);
					if (comp>0) {
						_hasNext = true;
					} else if (comp==0 && _einc) {
						_hasNext = true;
					} else
						_hasNext = false;
				} else {
					if (_key==null || _key.length==0)
						_hasNext = true;
					else
						_hasNext = NodeComparator.NC_VAR.compare(_key,_current)==0;
				}
					
				return result;
					
			} else {
				throw new NoSuchElementException();				
			}
	}
	
	public NodeBlockInputStream getNodeBlockInputStream() {
		return _in;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove not supported");
	}
	
}
