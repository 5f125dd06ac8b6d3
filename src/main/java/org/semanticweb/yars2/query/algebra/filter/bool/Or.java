/*
 * Evaluates the "||" filter test on two evaluated nodes. Each literal is reduced to its effective
 * boolean value, and a parse failure is recorded as null instead of being thrown. A TRUE on either
 * side wins. Only when neither side is TRUE does a null side raise UnsupportedArgumentException;
 * otherwise the result is FALSE. Non-literal arguments raise straight away.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.LogicalOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Or extends LogicalOperator {

	public Or() {
	}

	public Or(ArrayList<FilterOperator> args)
			throws UnsupportedArgumentException {
		super(args);
	}

	public Or(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns)
			throws UnsupportedArgumentException {
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);

		if (n1 instanceof Literal && n2 instanceof Literal) {
			Literal l1;
			try {
				l1 = BooleanLiteral.getEffectiveBooleanLit((Literal) n1);
			} catch (ParseException pe) {
				// Null marks an operand that could not be parsed, so the decision below can still
				// return TRUE from the other side.
				l1 = null;
			}
			Literal l2;
			try {
				l2 = BooleanLiteral.getEffectiveBooleanLit((Literal) n2);
			} catch (ParseException pe) {
				l2 = null;
			}

			// For example, unparseable || TRUE gives TRUE, FALSE || unparseable raises, and FALSE
			// || FALSE gives FALSE.
			if (l1 != null && l1.equals(BooleanLiteral.TRUE))
				return BooleanLiteral.TRUE;
			else if (l2 != null && l2.equals(BooleanLiteral.TRUE))
				return BooleanLiteral.TRUE;
			else if (l1 == null || l2 == null)
				throw new UnsupportedArgumentException(
						"Invalid boolean arguments for OR operator " + n1.toN3() + " " + n2.toN3());
			else
				return BooleanLiteral.FALSE;
		} else {
			throw new UnsupportedArgumentException("Cannot perform "
					+ "Or" + " operation on " + n1.getClass().getSimpleName()
					+ " " + n2.getClass().getSimpleName() + " arguments.");
		}
	}

	public String toString() {
		return "( " + _args.get(0) + " || " + _args.get(1) + " )";
	}
}
