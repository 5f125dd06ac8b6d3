/*
 * Value object for a has-value restriction, tying a property and a value node to a subject class.
 * Ordering compares property, then value, then subject class, so a TreeSet treats two restrictions
 * as one only when all three match.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.io.Serializable;

import org.semanticweb.yars.nx.Node;

public class HasValue implements Serializable,Comparable<HasValue>{

	private static final long serialVersionUID = 1L;
	private Property _onProperty;
	private Node _value;
	private Class _subc;

	public HasValue(Class subc, Property onproperty, Node value) {
		_onProperty = onproperty;
		_value = value;
		_subc = subc;
	}

	public Node getValue(){
		return _value;
	}

	public Property getOnProperty(){
		return _onProperty;
	}

	public Class getSubjectClass(){
		return _subc;
	}

	public void setSubjectClass(Class c){
		_subc = c;
	}

	@Override
	public int compareTo(HasValue hv) {
		int comp = _onProperty.compareTo(hv._onProperty);
		
		if(comp == 0){
			comp = _value.compareTo(hv._value);
			
			if(comp == 0)
				comp = _subc.compareTo(hv._subc);
		}
		
		return comp;
	}
}
