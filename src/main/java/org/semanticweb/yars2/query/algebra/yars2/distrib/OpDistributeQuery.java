/*
 * Wraps a whole Query as a plan node and takes the query's result variables as its own variables;
 * toString prints the query inside DISTRIBUTE ( ... ).
 */
package org.semanticweb.yars2.query.algebra.yars2.distrib;

import org.semanticweb.yars2.query.Query;
import org.semanticweb.yars2.query.algebra.Operator;

public class OpDistributeQuery extends Operator {
	private Query _query;

	private static final long serialVersionUID = 1L;
	
	public OpDistributeQuery(Query q){
		_query=q;
		_vars=q.getResultVars();
	}
	
	public Query getQuery(){
		return _query;
	}
	
	public String toString(){
		return "DISTRIBUTE ("+_query+")";
	}
}
