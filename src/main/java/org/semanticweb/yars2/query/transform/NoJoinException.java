/*
 * Checked exception that can carry the OpJoin it concerns; its message names that join, and the
 * no-argument form leaves the join null.
 */
package org.semanticweb.yars2.query.transform;

import org.semanticweb.yars2.query.algebra.sparql.OpJoin;

public class NoJoinException extends Exception {
	private static final long serialVersionUID = 1L;
	private OpJoin _join = null;
	
	public NoJoinException(){
	}
	
	public NoJoinException (OpJoin join){
		super("No join exists for "+join);
		this._join = join;
	}
	
	public OpJoin getJoin(){
		return _join;
	}

}
