/*
 * Evaluates the "!=" filter test on two evaluated nodes. Equal nodes give FALSE at once. After
 * that, nodes that are not both literals give TRUE, and so do two untyped literals. Two numeric
 * literals are compared by value. Same-typed boolean, STRING or DATETIME literals give TRUE, since
 * equality was already ruled out, and other datatype combinations raise
 * UnsupportedArgumentException.
 */
package org.semanticweb.yars2.query.algebra.filter.bool;

import java.util.ArrayList;

import org.semanticweb.yars.nx.BooleanLiteral;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NumericLiteral;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.query.algebra.filter.BinaryOperator;
import org.semanticweb.yars2.query.algebra.filter.FilterOperator;
import org.semanticweb.yars2.query.algebra.filter.UnsupportedArgumentException;

public class NotEquals extends BinaryOperator {

	public NotEquals() {
	}

	public NotEquals(ArrayList<FilterOperator> args)
			throws UnsupportedArgumentException {
		super(args);
	}

	public NotEquals(FilterOperator arg1, FilterOperator arg2) {
		super(arg1, arg2);
	}

	public BooleanLiteral executeOperation(ArrayList<Node> ns)
			throws UnsupportedArgumentException {
		Node n1 = ns.get(0);
		Node n2 = ns.get(1);

		// This early check lets every later branch assume the two nodes differ.
		if (n1.equals(n2))
			return BooleanLiteral.FALSE;

		// Pairs that are not both literals skip this block and give TRUE, whereas LessThanOrEquals
		// rejects them.
		if (n1 instanceof Literal && n2 instanceof Literal) {
			Literal l1 = (Literal) n1;
			Literal l2 = (Literal) n2;

			Resource dt1 = l1.getDatatype();
			Resource dt2 = l2.getDatatype();

			// Both simple Literals; Literals are not equal
			if (dt1 == null && dt2 == null) {
				// Two untyped literals such as "a" and "b" only get here when they are unequal
				// nodes, so the answer is TRUE.
				return BooleanLiteral.TRUE;
			}
			// Both Typed Literals
			else if (dt1 != null && dt2 != null) {

				if (l1 instanceof NumericLiteral
						&& l2 instanceof NumericLiteral) {
					NumericLiteral nl1 = (NumericLiteral) l1;
					NumericLiteral nl2 = (NumericLiteral) l2;
					// Numeric literals that compare as zero give FALSE even though the node
					// equality test above failed for them.
					if (nl1.compareTo(nl2) == 0)
						return BooleanLiteral.FALSE;
					else
						return BooleanLiteral.TRUE;
				} else if (!dt1.equals(dt2))
					throw new UnsupportedArgumentException("Cannot perform "
							+ getClass().getSimpleName() + " operation on literals"
							+ " " + n1 + " " + n2
							+ " where datatypes do not match and are not numeric.");
				else {
					if (l1 instanceof BooleanLiteral) {
						// Already know they are not equal
						return BooleanLiteral.TRUE;
					} else if (dt1.equals(STRING)
							|| dt1.equals(DATETIME)) {
						// Already know they are not equal
						return BooleanLiteral.TRUE;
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
			return BooleanLiteral.TRUE;
	}

	public String toString() {
		return "( " + _args.get(0) + " != " + _args.get(1) + " )";
	}
}
