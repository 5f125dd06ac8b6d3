/*
 * Value object for one cardinality restriction: a property, a subject class and max, min and exact
 * counts, where -1 marks a count that was not set. Its ordering lets Class and Property keep
 * restrictions in TreeSets, which store two restrictions equal in every field only once.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.io.Serializable;

public class Cardinality implements Serializable,Comparable<Cardinality>{
	private static final long serialVersionUID = 1L;
	private int _maxcardinality = -1;
	private int _mincardinality = -1;
	private int _cardinality = -1;
	private Property _onProperty;
	private Class _subc;
	
	public Cardinality(Class subc,Property onproperty, int maxcardinality, int mincardinality, int cardinality) {
		_cardinality = cardinality;
		_maxcardinality = maxcardinality;
		_mincardinality = mincardinality;
		_onProperty = onproperty;
		_subc = subc;
	}
	
	public int getMaxCardinality(){
		return _maxcardinality;
	}
	
	public int getCardinality(){
		return _cardinality;
	}
	
	public int getMinCardinality(){
		return _mincardinality;
	}
	
	public Class getSubjectClass(){
		return _subc;
	}
	
	public Property getOnProperty(){
		return _onProperty;
	}
	
	public void setSubjectClass(Class c){
		_subc = c;
	}
	
	/**
	 * Counts of -1 are left out, so a restriction with only a max of 1 prints just the property
	 * and "max cardinality 1".
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("Cardinality: -- on "+_onProperty);
		if(_maxcardinality != -1)
			buf.append(" -- max cardinality "+_maxcardinality);
		if(_cardinality != -1)
			buf.append(" -- cardinality "+ _cardinality);
		if(_mincardinality != -1)
			buf.append(" -- min cardinality "+ _mincardinality);
		return buf.toString();
	}

	@Override
	public int compareTo(Cardinality o) {
		int comp = _onProperty.compareTo(o._onProperty);
		
		if(comp == 0){
			comp = _maxcardinality - o._maxcardinality;
			if(comp == 0){
				comp = _cardinality - o._cardinality;
				if(comp == 0){
					comp = _mincardinality - o._mincardinality;
					if(comp == 0){
						comp = _subc.compareTo(o._subc);
					}
				}
			}
		}
		
		return comp;
	}

}
