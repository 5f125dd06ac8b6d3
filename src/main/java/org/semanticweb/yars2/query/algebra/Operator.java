package org.semanticweb.yars2.query.algebra;

import java.io.Serializable;
import java.util.ArrayList;

import org.semanticweb.yars.nx.Variable;

/**
 * A node of a query plan. _vars are the variables the operator binds, _vals the projection
 * asked of it; an unset projection falls back to the bound variables.
 */
public abstract class Operator implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	protected ArrayList<Variable> _vars;
	protected ArrayList<Variable> _vals;

	public ArrayList<Variable> getVariables(){
		return _vars;
	}

	public ArrayList<Variable> getProjectVariables(){
		if(_vals==null)
			return getVariables();
		return _vals;
	}

	public void setProjectVariables(ArrayList<Variable> vals){
		_vals=vals;
	}

	/**
	 * Adds the given variables to the projection, each once; the current list is not modified.
	 */
	public void addProjectVariables(ArrayList<Variable> vals){
		ArrayList<Variable> vs=new ArrayList<Variable>(getProjectVariables());
		for(Variable v:vals)
			if(!vs.contains(v))
				vs.add(v);
		_vals=vs;
	}

	/**
	 * True when a projection is set and differs from the bound variables.
	 */
	public boolean project(){
		return _vals!=null && !_vals.equals(getVariables());
	}

	/**
	 * Adds each variable of vs to the list, skipping those already there.
	 */
	protected static ArrayList<Variable> unique(ArrayList<Variable> list, ArrayList<Variable> vs){
		if(vs!=null)
			for(Variable v:vs)
				if(!list.contains(v))
					list.add(v);
		return list;
	}
}
