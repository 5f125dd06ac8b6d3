/*
 * Negates one evaluated argument. A literal is reduced to its effective boolean value through
 * BooleanLiteral.getEffectiveBooleanLit, and the opposite constant is returned. A literal whose
 * effective value cannot be parsed, or any non-literal node, raises UnsupportedArgumentException.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnaryOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class Not extends UnaryOperator {

	public Not() {
	}

	public Not(ArrayList<FilterOperator> args)
			throws UnsupportedArgumentException {
		super(args);
	}

	public Not(FilterOperator arg) {
		super(arg);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns)
			throws UnsupportedArgumentException {
		Node n1 = ns.get(0);
		if (n1 instanceof Literal) {
			BooleanLiteral bl;
			try {
				// A ParseException is rewrapped, keeping the parser message, so callers only ever
				// see UnsupportedArgumentException.
				bl = BooleanLiteral.getEffectiveBooleanLit((Literal) n1);
			} catch (ParseException e) {
				throw new UnsupportedArgumentException("Cannot perform Not... "
						+ e.getMessage());
			}
			if (bl.toBoolean())
				return BooleanLiteral.FALSE;
			else
				return BooleanLiteral.TRUE;
		} else {
			throw new UnsupportedArgumentException(
					"Cannot perform Not operation on "
							+ n1.getClass().getSimpleName() + " arguments.");
		}
	}

	public String toString() {
		return "!" + _args.get(0);
	}
}
