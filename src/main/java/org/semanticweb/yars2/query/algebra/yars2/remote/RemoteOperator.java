/*
 * Abstract base for plan nodes that wrap one sub-operator; it adds nothing to UnaryOperator beyond
 * a shared supertype.
 */
package org.semanticweb.yars2.query.algebra.yars2.remote;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

public abstract class RemoteOperator extends UnaryOperator {
	public RemoteOperator(Operator op){
		super(op);
	}
}
