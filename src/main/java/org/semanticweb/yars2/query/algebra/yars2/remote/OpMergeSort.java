package org.semanticweb.yars2.query.algebra.yars2.remote;

import org.semanticweb.yars2.query.algebra.Operator;

/**
 * This operator is the merge sort operator. It merges the results from multiple
 * servers and if requested, it removes duplicates. Note that for duplicates in
 * a binding set, OR STREAM is required.
 */
public class OpMergeSort extends RemoteOperator {

	/**
	 * Only wraps the sub-operator; this class holds no sort or duplicate settings of its own.
	 */
	public OpMergeSort(Operator op){
		super(op);
	}
	
	public String toString(){
		StringBuffer buf=new StringBuffer();
		buf.append("MERGE SORT( "+_op+" )");
		return buf.toString();
	}
}
