/*
 * A remote operator that wraps a sub-operator, with an optional node it is hashed by; the node is
 * set either at construction or later through setHashedBy.
 */
package org.semanticweb.yars2.query.algebra.yars2.remote;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.query.algebra.Operator;

/**
 * This operator of the query plan is executed on all servers.
 */
public class OpFlood extends RemoteOperator {

	Node _hashedBy=null;
	
	public OpFlood(Operator op){
		super(op);
	}
	
	public OpFlood(Operator op,Node hash){
		this(op);
		_hashedBy=hash;
	}
	
	public void setHashedBy(Node n){
		_hashedBy=n;
	}
	
	public Node getHashedBy(){
		return _hashedBy;
	}
	
	public String toString(){
		StringBuffer buf=new StringBuffer();
		// With no hash node, only the sub-operator is printed; otherwise the node follows it in
		// N3.
		if(_hashedBy==null) 
			buf.append("FLOOD( "+_op+" )");
		else
			buf.append("FLOOD( "+_op+" , "+_hashedBy.toN3()+" )");
		return buf.toString();
	}
}
