package org.semanticweb.yars2.query.algebra;

/**
 * An operator over one sub-operator, whose variables and projection it takes over.
 */
public abstract class UnaryOperator extends Operator {
	private static final long serialVersionUID = 1L;
	protected Operator _op;

	public UnaryOperator(Operator op){
		_op=op;
		_vars=op.getVariables();
		_vals=op.getProjectVariables();
	}

	public Operator getSubOperator(){
		return _op;
	}
}
