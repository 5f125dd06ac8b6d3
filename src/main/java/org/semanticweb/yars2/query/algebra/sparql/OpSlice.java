/*
 * Algebra node for OFFSET and LIMIT over one sub-operator.
 */
package org.semanticweb.yars2.query.algebra.sparql;

import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

/**
 * OFFSET and LIMIT; -1 means unset.
 */
public class OpSlice extends UnaryOperator {
	private static final long serialVersionUID = 1L;
	/**
	 * Both counts are stored as passed, with no range check, so an unset value prints as -1 in
	 * toString.
	 */
	int _offset, _limit;

	public OpSlice(Operator op, int offset, int limit){
		super(op);
		_offset=offset;
		_limit=limit;
	}

	public int getOffset(){
		return _offset;
	}

	public int getLimit(){
		return _limit;
	}

	public String toString(){
		return "SLICE( "+_op+" , offset:"+_offset+" , limit:"+_limit+" )";
	}
}
