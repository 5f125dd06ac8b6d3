/*
 * Passes on only the input rows whose filter value is true, evaluating the filter on just the
 * columns its variables name, in the order getVariables gives.
 */
package org.semanticweb.yars2.query.iter.local;

import java.io.IOException;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;
import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * Keeps the rows for which the filter's effective boolean value is true; a filter error drops
 * the row.
 */
public class FilterIterator extends QueryIterator {
	private QueryIterator _in;
	private FilterOperator _filter;
	private int[] _cols;

	public FilterIterator(QueryIterator in, FilterOperator filter) {
		_in = in;
		_filter = filter;
		Variable[] vars = filter.getVariables().toArray(new Variable[0]);
		// The columns are computed once from the mask; a filter variable missing from the mask
		// gets -1, which pick turns into Unbound.
		_cols = JoinIterator.columns(in.getMask(), vars);
		_next = advance();
	}

	protected Node[] advance() {
		while (_in.hasNext()) {
			Node[] row = _in.next();
			try {
				Node b = _filter.evaluate(JoinIterator.pick(row, _cols));
				// A result that is not a literal, or whose effective boolean value is false, drops
				// the row just as an evaluation error does.
				if (b instanceof Literal && BooleanLiteral.getEffectiveBooleanLit((Literal) b).toBoolean())
					return row;
			} catch (UnsupportedArgumentException e) {
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public Variable[] getMask() {
		return _in.getMask();
	}

	public Variable[] getJoinVars() {
		return _in.getJoinVars();
	}

	public void reset(Node[] joinVals) throws IOException {
		_in.reset(joinVals);
		_next = advance();
	}
}
