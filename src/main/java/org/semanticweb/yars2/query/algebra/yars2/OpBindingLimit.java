/*
 * Stores an offset and a limit for one variable over a sub-operator's results; the class only
 * holds these values and prints them.
 */
package org.semanticweb.yars2.query.algebra.yars2;

import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.UnaryOperator;

public class OpBindingLimit extends UnaryOperator {

	private static final long serialVersionUID = 1L;
	int _offset;
	int _limit;
	Variable _var;
	
	public OpBindingLimit(Operator op,Variable var, int offset,int limit){
		super(op);
		_offset=offset;
		_limit=limit;
		_var=var;
	}
	
	public int getOffset(){
		return _offset;
	}
	
	public int getLimit(){
		return _limit;
	}
	
	public Variable getVariable(){
		return _var;
	}
	
	public String toString(){
		StringBuffer buf=new StringBuffer();
		// A value of -1 marks an unset offset or limit. When either is -1, only the other is
		// printed: offset 5 with limit -1 prints offset:5. When both are -1, the else branch
		// prints offset:-1.
		if(_offset==-1 || _limit==-1){
			if(_limit!=-1){
				buf.append("BINDINGLIMIT( "+_op+" , variable:"+_var+" , limit:"+_limit+" )");
			}
			else{
				buf.append("BINDINGLIMIT( "+_op+" , variable:"+_var+" , offset:"+_offset+" )");
			}
		}
		else{
			buf.append("BINDINGLIMIT( "+_op+" , variable:"+_var+" , offset:"+_offset+" , limit:"+_limit+" )");
		}
		return buf.toString();
	}
}
