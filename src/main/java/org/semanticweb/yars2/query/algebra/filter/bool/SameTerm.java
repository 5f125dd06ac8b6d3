/*
 * Evaluates the sameTerm filter test by plain Node.equals. Unlike NotEquals, it makes no numeric
 * or datatype-aware comparison and accepts nodes of any kind.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.filter.BinaryOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class SameTerm extends BinaryOperator {
	public SameTerm() {
	}

	public SameTerm(ArrayList<FilterOperator> args)
			throws UnsupportedArgumentException {
		super(args);
	}

	public SameTerm(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns)
			throws UnsupportedArgumentException {
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);

		// No argument type is rejected here, so this operator itself never raises
		// UnsupportedArgumentException.
		if (n1.equals(n2))
			return BooleanLiteral.TRUE;
		else
			return BooleanLiteral.FALSE;
	}

}
