/*
 * Iterates the statements of a disk index that NC_VAR compares equal to a key, and prints
 * diagnostics about the index order and how many sparse blocks the key spans. The sparse block
 * index picks a starting block, and a binary search inside that block finds the first match. If
 * the key holds no join literals, construction positions at the first match at once; otherwise
 * reset(Node[]) must fill the join positions before iteration starts. getFirstResult and
 * findKeyInBlock load _block and _current, and next returns _current while reading one statement
 * ahead, so hasNext tells whether that lookahead still matches the key.
 */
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
import org.semanticweb.yars2.index.disk.lookup.KeyPosition;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;

/**
 * Iterator over the statements matching a key, printing how many
 * sparse index blocks the key spans.
 */
public class QuadStringSampleIterator implements NodeArrayIterator {

        
        private NodeBlockInputStream _in;
        private SparseIndex _sparse;
        /**
         * Nodes of the block currently loaded, with statements laid end to end, _stmtlength nodes
         * each.
         */
        private Node[] _block;
        /**
         * Sparse index entry of the block to read once _block is used up.
         */
        private int _blockIndex = 0;
        
        /**
         * Node offset in _block of the statement that follows the one held in _current.
         */
        private int _pos;
        /**
         * Lookahead statement that the next call to next returns.
         */
        private Node[] _current;
        private Node[] _key;
        private Variable[] _mask;
        private boolean _hasNext;
        
        private Variable[] _joinVars;
        /**
         * Positions in _key of join literals, parallel to _joinVars.
         */
        private int _join[];
        private IndexPatternMatcher.Element[] _order;
        int _stmtlength;
        int _steps;
        
	protected QuadStringSampleIterator(QuadStringIndex qsi, Node[] key,
			Variable[] mask) throws IOException {
		_mask = mask;

		_sparse = qsi.getSparseList();
		_in = qsi.getNodeBlockInputStream();
		_order = qsi.getOrder();
		System.out.println("order is "+_order);
		_key = key;

		_hasNext = false;

		//check if there were any joins to perform.
		_join = findJoinVars();

		_stmtlength = _in.getStatementLength();

		// A statement length of Integer.MIN_VALUE from the stream falls back to four nodes per
		// statement.
		if (_stmtlength == Integer.MIN_VALUE)
			_stmtlength = 4;
		_current = new Node[_stmtlength];
		
		// if there are no join variables
		if (_join.length == 0) {
			// Without join literals the key is already complete, so the first match is looked up
			// now; otherwise reset(Node[]) does it once the join values are known.
			getFirstResult();
		}
	}

        /**
         * find the join literals in the key
         * 
         * @return location of join vars
         */
        private int[] findJoinVars() {
                ArrayList<Integer> join = new ArrayList<Integer>();
                ArrayList<Variable> joinVars = new ArrayList<Variable>();

                // Each join literal's position goes into join and its variable into joinVars at
                // the same index, so _join[i] and _joinVars[i] describe the same variable.
                for (int i = 0; i < _key.length; i++) {
                        if (_key[i] instanceof Literal
                                        && Variable.isJoinLiteral((Literal) _key[i])) {
                                join.add(i);
                                joinVars.add(Variable.fromJoinLiteral((Literal) _key[i]));
                        }
                }

                int joins[] = new int[join.size()];
                for (int i = 0; i < joins.length; i++) {
                        joins[i] = join.get(i);
                }

                _joinVars = new Variable[joinVars.size()];
                joinVars.toArray(_joinVars);

                return joins;
        }

        @Override
        public Variable[] getJoinVars() {
                return _joinVars;
        }

        @Override
        public boolean reset(Node[] joinVals) throws IOException {
                // joinVals must give one value per join position, in _joinVars order; the key
                // array is overwritten in place, so every later lookup uses these bound values.
                if (joinVals.length != _join.length)
                        throw new RuntimeException("Incorrect number of join valuations!");

                for (int i = 0; i < joinVals.length; i++) {
                        _key[_join[i]] = joinVals[i];
                }

                getFirstResult();

                return _hasNext;
        }


        @Override
        public boolean reset() throws IOException {
                getFirstResult();

                return _hasNext;
        }

        /**
         * get first result
         * 
         * @throws IOException
         */
        private void getFirstResult() throws IOException {
                // _hasNext is cleared first so that every early return below leaves the iterator
                // with nothing to return.
                _hasNext = false;
                // check for type-ordering restrictions
                if (TypeRestriction.restricted(
                                Yars2.ELEMENT_TYPE_RESTRICTIONS, _order, _key)) {
                        _hasNext = false;
                        return;
                }

                int blockIndex;

                // find block to start looking in
                blockIndex = BinarySearch.binarySearch(_key, _sparse);

                // check for empty index
                if (blockIndex == Integer.MIN_VALUE) {
                        return;
                }
                // if key is last in set
                else if (blockIndex >= _sparse.size())
                        return;

                // check first preceding (use next sequential block for safety
                // anyway)
                boolean checkNext = true;

                // Steps back one sparse entry because the key's first statement may lie in the
                // block before the one the search landed on; for example, a result of 3 starts
                // reading at block 2, and block 3 is tried if block 2 holds no match.
                if (blockIndex > 0)
                        blockIndex--;
                // A negative search result becomes a block number by negation minus one, so -3
                // becomes 2, and in this case no second block is tried.
                if (blockIndex < 0) {
                        checkNext = false;
                        blockIndex *= -1;
                        blockIndex--;
                }

                // position to block to start at
                _blockIndex = blockIndex; // prepare for next block

                // count the sparse index blocks from here until the key no longer matches
                int count = 0;
                // Counts entries from blockIndex onward until a marker differs from the key; that
                // differing entry is counted as well, so a key matching no marker still prints a
                // count of 1.
                for (int i = blockIndex; i < _sparse.size(); i++) {
                        KeyPosition kp = _sparse._sparse[i];
                        count++;
                        Node[] marker = kp.getMarker();
                        if (NodeComparator.NC_VAR.compare(_key, marker) != 0) {
                                break;
                        }
                }
                System.out.println("no of blocks in sparse " + count + " " + _sparse.size());

                // blockIndex was just stored in _blockIndex, so the increment below leaves
                // _blockIndex pointing at the block after the one being read.
                _block = (_in.readNodes(_sparse.getPosition(blockIndex))); // read
                                                                           // block
                _blockIndex++; // set to point to the next block

                _pos = 0; // set to the beginning of block

                // if happens when dummy placed in sparse and empty statement file
                if (_block != null)
                        _hasNext = findKeyInBlock();

                // advance one more if necessary
                if (!_hasNext && checkNext && blockIndex + 1 < _sparse.size()) {
                        // The fallback block is blockIndex + 1, so next must continue from
                        // blockIndex + 2.
                        _block = (_in.readNodes(_sparse.getPosition(blockIndex + 1)));
                        _blockIndex = blockIndex + 2;
                        _pos = 0;

                        if (_block != null)
                                _hasNext = findKeyInBlock();
                }
        }

        @Override
        public Variable[] getMask() {
                return _mask;
        }

        @Override
        public Node[] getKey() {
                return _key;
        }

        /**
         * Binary-searches _block for the key, stepping by _stmtlength, and on a hit copies that
         * statement into _current and moves _pos just past it. It returns false for a null block,
         * a negative result, or a result of 0 whose first statement does not equal the key.
         */
        private boolean findKeyInBlock() throws IOException {
                if (_block != null) {
                        int pos;

                        // find position in block
                        pos = BinarySearch.binarySearch(_key, _block, _stmtlength);

                        // look for result; 0 is a hit only if the first statement matches
                        if (pos < 0 || (pos == 0 && NodeComparator.NC_VAR.compare(_key, java.util.Arrays.copyOf(_block, _stmtlength)) != 0)) {
                        	return false;
                        }
                        // found it
                        else {
                                // pos is used directly as a node offset into _block, as the copy
                                // below reads from it without scaling.
                                _pos = pos;
                                if(null == _current){
                                	_current = new Node[_in.getStatementLength()];
                                }
                                System.arraycopy(_block, _pos, _current, 0, _stmtlength);
                                _pos += _stmtlength;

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
                // Returns the held lookahead statement and then reads the following one into
                // _current. When _pos has run past the block, the block at _blockIndex is read; a
                // read failure, an index out of bounds or a null block ends the iteration, but the
                // held statement is still returned.
                Node result[] = new Node[_stmtlength];

                if (_hasNext && _block != null) {
                        System.arraycopy(_current, 0, result, 0, _current.length);

                        if (_pos >= _block.length) {
                                try {
                                        _block = (_in.readNodes(_sparse.getPosition(_blockIndex)));

                                        _blockIndex++;

                                } catch (IOException e) {
                                        _hasNext = false;
                                        return result;
                                } catch (ArrayIndexOutOfBoundsException ae) {
                                        _hasNext = false;
                                        return result;
                                }

                                // reset pos
                                _pos = 0;

                                // check again
                                if (_block == null) {
                                        _hasNext = false;
                                        return result;
                                }
                        }

                        try {
                                System.arraycopy(_block, _pos, _current, 0, _stmtlength);
                                _pos += _stmtlength;
                        } catch (ArrayIndexOutOfBoundsException ioob) {
                                ioob.printStackTrace();
                                System.err.println("tried to copy from pos " + _pos
                                                + " but didn't work");
                                System.err.println("_current length " + _current.length);
                                System.err.println("_block length " + _block.length);
                                _hasNext = false;
                                return result;
                        }

                        // Iteration goes on only while the new lookahead compares equal to the key
                        // under NC_VAR, so the first differing statement ends it.
                        int comp = NodeComparator.NC_VAR.compare(_key, _current);
                        if (comp == 0) {
                                _hasNext = true;
                        } else
                                _hasNext = false;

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
