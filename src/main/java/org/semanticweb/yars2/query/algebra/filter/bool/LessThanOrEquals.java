/*
 * Evaluates the "<=" filter test on two evaluated nodes and returns a boolean literal.
 * executeOperation first accepts equal literals. It then picks a comparison by datatype: string
 * order for two untyped literals, numeric order for two numeric literals, false before true for
 * booleans, and string order of the lexical data for STRING and DATETIME. Any other mix raises
 * UnsupportedArgumentException, including a typed against an untyped literal or a non-literal
 * argument.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.RangeOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class LessThanOrEquals extends RangeOperator {

	public LessThanOrEquals() {
	}

	public LessThanOrEquals(ArrayList<FilterOperator> args) throws UnsupportedArgumentException {
		super(args);
	}

	public LessThanOrEquals(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns) throws UnsupportedArgumentException {
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);

		if (n1 instanceof Literal && n2 instanceof Literal) {
			Literal l1 = (Literal) n1;
			Literal l2 = (Literal) n2;

			Resource dt1 = l1.getDatatype();
			Resource dt2 = l2.getDatatype();

			// This runs before any datatype check, so two equal literals give TRUE even when their
			// datatype would later be rejected.
			if (n1.equals(n2))
				return BooleanLiteral.TRUE;

			// Both Simple literals. Compare Data
			if (dt1 == null && dt2 == null) {
				// The order is lexical, not numeric: "10" <= "9" gives TRUE because '1' sorts
				// before '9'.
				if (l1.getData().compareTo(l2.getData()) <= 0)
					return BooleanLiteral.TRUE;
				else
					return BooleanLiteral.FALSE;
			}
			// Both Typed Literals
			else if (dt1 != null && dt2 != null) {
				// Numeric literals are compared by value even when their datatypes differ, which
				// is why this test comes before the datatype equality check.
				if (l1 instanceof NumericLiteral && l2 instanceof NumericLiteral) {
					NumericLiteral nl1 = (NumericLiteral) l1;
					NumericLiteral nl2 = (NumericLiteral) l2;
					if (nl1.compareTo(nl2) <= 0)
						return BooleanLiteral.TRUE;
					else
						return BooleanLiteral.FALSE;
				} else if (!dt1.equals(dt2))
					throw new UnsupportedArgumentException("Cannot perform "
							+ getClass().getSimpleName() + " operation on literals"
							+ " " + n1 + " " + n2
							+ " where datatypes do not match and are not numeric.");
				else {
					if (l1 instanceof BooleanLiteral) {
						BooleanLiteral bl1 = (BooleanLiteral) l1;
						BooleanLiteral bl2 = (BooleanLiteral) l2;
						// false orders before true
						if (!bl1.toBoolean() || bl2.toBoolean())
							return BooleanLiteral.TRUE;
						else
							return BooleanLiteral.FALSE;
					} else if (dt1.equals(STRING) || dt1.equals(DATETIME)) {
						// Date-times are ordered by their lexical text, character by character,
						// without being parsed.
						if (l1.getData().compareTo(l2.getData()) <= 0)
							return BooleanLiteral.TRUE;
						else
							return BooleanLiteral.FALSE;
					} else
						throw new UnsupportedArgumentException("Cannot perform "
								+ getClass().getSimpleName() + " operation on literals"
								+ " " + n1 + " " + n2 + ". Datatypes not supported.");
				}
			} else
				throw new UnsupportedArgumentException("Cannot perform "
						+ getClass().getSimpleName() + " operation on literals"
						+ " " + n1 + " " + n2
						+ " where datatypes do not match and are not numeric.");
		} else
			throw new UnsupportedArgumentException("Cannot perform "
					+ getClass().getSimpleName() + " operation on "
					+ n1.getClass().getSimpleName() + " " + n2.getClass().getSimpleName()
					+ " arguments.");
	}

	public String toString() {
		return "( " + _args.get(0) + " <= " + _args.get(1) + " )";
	}
}
