/*
 * Keeps up to one QuadStringIndexInterface per slot. add and remove permute each statement from
 * quad order into every loaded slot's order. A lookup scores each loaded slot by its bound prefix
 * and builds a key, plus optional range bounds, for the winning slot. It then queries that slot
 * and wraps the result in PatternIterator. PatternIterator filters out statements that break the
 * constants or join literals after the prefix, or that fail the range operators. It also splits
 * reset's join values between itself and the underlying iterator.
 */
package org.semanticweb.yars2.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThan;
import org.semanticweb.yars2.query.algebra.filter.bool.GreaterThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThan;
import org.semanticweb.yars2.query.algebra.filter.bool.LessThanOrEquals;
import org.semanticweb.yars2.query.algebra.filter.noop.Noop;

/**
 * The quad indexes of Yars2.QUAD_INDEX_FILES, slot i sorted in QUAD_INDEX_ORDER[i]. A quad pattern
 * is answered by the index whose order has most of its bound positions (constants and join
 * literals) as a prefix; bound positions after the prefix are checked on each statement.
 */
public class CompleteQuadIndex {
	/**
	 * Null slots are skipped by add, remove and lookup. A lookup with no loaded slot throws
	 * UnsupportedIndexException.
	 */
	private QuadStringIndexInterface[] _indexes = new QuadStringIndexInterface[Yars2.QUAD_INDEX_FILES.length];

	public void put(int i, QuadStringIndexInterface qsi) {
		_indexes[i] = qsi;
	}

	public NodeArrayIterator getQuadStringIterator(Quad q) throws IOException, UnsupportedIndexException {
		return getQuadStringIterator(q, null);
	}

	public NodeArrayIterator getQuadStringIterator(Quad q, Element hashedBy) throws IOException, UnsupportedIndexException {
		return lookup(q, null, null, hashedBy);
	}

	public NodeArrayIterator getQuadStringRangeIterator(Quad q, ArrayList<RangeOperator> r) throws IOException, UnsupportedIndexException {
		return getQuadStringRangeIterator(q, r, null);
	}

	/**
	 * The range variable is looked up right after the bound prefix where an index allows it; the
	 * ranges are also checked on every statement, as index order need not be the filter's order.
	 */
	public NodeArrayIterator getQuadStringRangeIterator(Quad q, ArrayList<RangeOperator> r, Element hashedBy) throws IOException, UnsupportedIndexException {
		// The first variable of the first operator decides which index position the bounds apply
		// to, so r must hold at least one operator.
		Variable rv = r.get(0).getVariables().get(0);
		return lookup(q, rv, r, hashedBy);
	}

	/**
	 * @param stmt statement in quad order (s p o c)
	 */
	public void add(Node[] stmt) {
		// stmt is in quad order and is permuted separately for each slot, so every loaded index
		// gets the same statement in its own order.
		for (int i = 0; i < _indexes.length; i++)
			if (_indexes[i] != null)
				_indexes[i].add(reorder(stmt, Yars2.QUAD_INDEX_ORDER[i]));
	}

	public void remove(Node[] stmt) {
		for (int i = 0; i < _indexes.length; i++)
			if (_indexes[i] != null)
				_indexes[i].remove(reorder(stmt, Yars2.QUAD_INDEX_ORDER[i]));
	}

	private static Node[] reorder(Node[] stmt, Element[] order) {
		Node[] out = new Node[order.length];
		for (int j = 0; j < order.length; j++)
			out[j] = stmt[order[j].ordinal()];
		return out;
	}

	private NodeArrayIterator lookup(Quad q, Variable rv, ArrayList<RangeOperator> ranges, Element hashedBy) throws IOException, UnsupportedIndexException {
		Node[] quad = q.toArray();
		int best = -1, bestLen = -1;
		boolean bestRange = false;
		for (int i = 0; i < _indexes.length; i++) {
			if (_indexes[i] == null)
				continue;
			Element[] order = Yars2.QUAD_INDEX_ORDER[i];
			int len = 0;
			// Join literals are not Variables, so they count as bound here. For the pattern (s,
			// ?p, o, ?c), spoc and ocsp both get 1 while pocs and cspo get 0.
			while (len < order.length && !(quad[order[len].ordinal()] instanceof Variable))
				len++;
			boolean range = rv != null && len < order.length && rv.equals(quad[order[len].ordinal()]);
			// Doubling len means a longer prefix always wins, and a range variable right after the
			// prefix only breaks equal lengths. For example, len 1 with a range scores 3, which
			// beats 2 but loses to 4. The starting bestLen of -1 scores -2, so the first loaded
			// slot is always taken.
			int score = len * 2 + (range ? 1 : 0), bestScore = bestLen * 2 + (bestRange ? 1 : 0);
			// on a tie, the index of this server's partition
			if (score > bestScore || (score == bestScore && hashedBy != null && Yars2.HASHED_BY[i] == hashedBy)) {
				best = i;
				bestLen = len;
				bestRange = range;
			}
		}
		if (best == -1)
			throw new UnsupportedIndexException("No index loaded for " + q);

		Element[] order = Yars2.QUAD_INDEX_ORDER[best];
		Node[] pattern = reorder(quad, order);
		// Each position gets the variable it binds: the variable itself, or the one behind a join
		// literal. Constants stay null.
		Variable[] mask = new Variable[pattern.length];
		for (int j = 0; j < pattern.length; j++) {
			if (pattern[j] instanceof Variable)
				mask[j] = (Variable) pattern[j];
			else if (Variable.isJoinLiteral(pattern[j]))
				mask[j] = Variable.fromJoinLiteral((Literal) pattern[j]);
		}
		// The key is the bound prefix of the pattern in the chosen index's order. Bound positions
		// after it are left for PatternIterator.
		Node[] key = new Node[bestLen];
		System.arraycopy(pattern, 0, key, 0, bestLen);

		Node[] start = null, end = null;
		boolean sinc = true, einc = true;
		// Bounds are only built when the range variable sits right after the prefix. Otherwise the
		// ranges act purely as filters.
		if (bestRange) {
			for (RangeOperator ro : ranges) {
				ArrayList<FilterOperator> args = ro.getArguments();
				// a bound is a plain node; an expression such as ?v / 2 is only filtered
				if (!(args.get(0) instanceof Noop) || !(args.get(1) instanceof Noop))
					continue;
				// varFirst tells ?v op c apart from c op ?v, and c is taken from the other
				// argument.
				boolean varFirst = ((Noop) args.get(0)).getNode() instanceof Variable;
				Node c = ((Noop) args.get(varFirst ? 1 : 0)).getNode();
				// numbers are ordered by value in filters but not in the index
				if (c instanceof NumericLiteral)
					continue;
				boolean greater = ro instanceof GreaterThan || ro instanceof GreaterThanOrEquals;
				boolean inc = ro instanceof GreaterThanOrEquals || ro instanceof LessThanOrEquals;
				// ?v > c gives a lower bound, while c > ?v (that is, ?v < c) gives an upper one.
				// Likewise c < ?v has greater false and varFirst false, so it is also a lower
				// bound.
				boolean lower = greater == varFirst;
				// Each bound is the key extended by the constant, one node longer than the key. A
				// later operator on the same side replaces an earlier one.
				Node[] bound = new Node[bestLen + 1];
				System.arraycopy(key, 0, bound, 0, bestLen);
				bound[bestLen] = c;
				if (lower) {
					start = bound;
					sinc = inc;
				} else {
					end = bound;
					einc = inc;
				}
			}
		}
		// With no bound on a side, start or end stays null and its inclusive flag stays true.
		NodeArrayIterator in = _indexes[best].getRangeIterator(key, start, sinc, end, einc, mask);
		return new PatternIterator(in, pattern, bestLen, mask, ranges);
	}

	/**
	 * Keeps the statements that hold the pattern's bound values after the looked-up prefix and
	 * that pass the ranges.
	 */
	private static class PatternIterator implements NodeArrayIterator {
		/**
		 * _pattern is written by reset with join values. _inJoins counts the leading join values
		 * meant for _in, and _checkJoin holds the positions after the prefix whose join literals
		 * this iterator checks itself.
		 */
		private NodeArrayIterator _in;
		private Node[] _pattern;
		private Variable[] _mask;
		private ArrayList<RangeOperator> _ranges;
		private int[] _rangePos;
		private int[] _checkJoin;
		private Variable[] _joinVars;
		private int _inJoins;
		private Node[] _next;

		PatternIterator(NodeArrayIterator in, Node[] pattern, int prefix, Variable[] mask, ArrayList<RangeOperator> ranges) {
			_in = in;
			// Cloned because reset writes join values into _pattern, which must not change the
			// caller's array.
			_pattern = pattern.clone();
			_mask = mask;
			_ranges = ranges;
			ArrayList<Variable> jv = new ArrayList<Variable>();
			for (Variable v : in.getJoinVars())
				jv.add(v);
			_inJoins = jv.size();
			ArrayList<Integer> cj = new ArrayList<Integer>();
			// Join literals after the prefix are not part of the key. Their variables are
			// therefore appended after those of _in, and their positions are checked in matches.
			for (int j = prefix; j < pattern.length; j++) {
				if (Variable.isJoinLiteral(pattern[j])) {
					cj.add(j);
					jv.add(mask[j]);
				}
			}
			_checkJoin = new int[cj.size()];
			for (int i = 0; i < _checkJoin.length; i++)
				_checkJoin[i] = cj.get(i);
			_joinVars = jv.toArray(new Variable[jv.size()]);
			// _rangePos holds, for each operator, the index-order position of its variable. The
			// last matching position wins, and it stays 0 when the variable is not in mask.
			if (ranges != null) {
				_rangePos = new int[ranges.size()];
				for (int i = 0; i < _rangePos.length; i++) {
					Variable v = ranges.get(i).getVariables().get(0);
					for (int j = 0; j < mask.length; j++)
						if (v.equals(mask[j]))
							_rangePos[i] = j;
				}
			}
			// With join variables, nothing is fetched until reset supplies their values.
			if (_joinVars.length == 0)
				_next = advance();
		}

		private Node[] advance() {
			while (_in.hasNext()) {
				Node[] s = _in.next();
				if (matches(s))
					return s;
			}
			return null;
		}

		private boolean matches(Node[] s) {
			for (int j = 0; j < s.length; j++)
				if (_mask[j] == null && !_pattern[j].equals(s[j]))
					return false;
			for (int j : _checkJoin)
				if (!_pattern[j].equals(s[j]))
					return false;
			if (_ranges != null) {
				for (int i = 0; i < _rangePos.length; i++) {
					try {
						// The operator is evaluated on the single value at its variable's
						// position. A non-boolean result, false, or an
						// UnsupportedArgumentException all reject the statement.
						Node b = _ranges.get(i).evaluate(new Node[] { s[_rangePos[i]] });
						if (!(b instanceof BooleanLiteral) || !((BooleanLiteral) b).toBoolean())
							return false;
					} catch (UnsupportedArgumentException e) {
						return false;
					}
				}
			}
			return true;
		}

		public boolean reset(Node[] joinVals) throws IOException {
			// joinVals holds _in's values first and then one value per _checkJoin position,
			// matching the order of getJoinVars.
			Node[] inVals = new Node[_inJoins];
			System.arraycopy(joinVals, 0, inVals, 0, _inJoins);
			for (int i = 0; i < _checkJoin.length; i++)
				_pattern[_checkJoin[i]] = joinVals[_inJoins + i];
			// An _in without join variables cannot take values, so it gets a plain reset.
			if (_inJoins > 0)
				_in.reset(inVals);
			else
				_in.reset();
			_next = advance();
			return _next != null;
		}

		public boolean reset() throws IOException {
			_in.reset();
			_next = advance();
			return _next != null;
		}

		public Variable[] getJoinVars() {
			return _joinVars;
		}

		public Variable[] getMask() {
			return _mask;
		}

		public Node[] getKey() {
			return _in.getKey();
		}

		public boolean hasNext() {
			return _next != null;
		}

		public Node[] next() {
			if (_next == null)
				throw new NoSuchElementException();
			Node[] r = _next;
			_next = advance();
			return r;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
