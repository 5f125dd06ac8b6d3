/*
 * Wraps one sub-operator as an ASK node; toString nests the sub-operator's own string inside ASK(
 * ... ) when the plan is printed.
 */
package org.semanticweb.yars2.query.algebra.sparql.out;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

public class OpAsk extends UnaryOperator{
	public OpAsk(Operator subOp){
		super(subOp);
	}
	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("ASK( "+_op+" )");
		return buf.toString();
	}
}
