/*
 * Wraps a sub-operator together with the node it is hashed on.
 */
package org.semanticweb.yars2.query.algebra.yars2.remote;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

/**
 * This operator is used to update the hash for a remote sub-operator.
 */
public class OpHashOn extends UnaryOperator {

	Node _hashedBy=null;
	
	public OpHashOn(Operator op,Node hash){
		super(op);
		_hashedBy=hash;
	}
	
	public Node getHashedBy(){
		return _hashedBy;
	}
	
	public Operator getSubOperator(){
		return _op;
	}
	
	public String toString(){
		StringBuffer buf=new StringBuffer();
		// toN3 is called on _hashedBy, so a null hash node passed to the constructor throws a
		// NullPointerException here.
		buf.append("HASH ON( "+_op+" , "+_hashedBy.toN3()+" )");
		return buf.toString();
	}
}
