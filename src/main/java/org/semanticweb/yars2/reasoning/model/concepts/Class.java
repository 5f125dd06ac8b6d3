/*
 * Holds what is known about one OWL class: its super and equivalent classes, the sets it defines
 * or appears in, and the restrictions attached to it. Every collection starts null and is created
 * on its first add, so each getter returns null until something was added. The TreeSets order
 * classes by Concept's URI ordering, so adding a class whose URI is already present returns false.
 * The Set lists are ArrayLists and keep duplicates. Getters hand back the stored collections
 * themselves, so changes made through them affect this class.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;

public class Class extends Concept {
	private static final long serialVersionUID = 1L;
	/**
	 * Deduplicated by URI; null until addSuperClass or addAllSuperClass runs.
	 */
	private TreeSet<Class> _superClasses = null;
	private TreeSet<Class> _equivalentClasses = null;
	private TreeSet<Class> _inEquivalentClasses = null;
	/**
	 * Kept as a list in insertion order, so the same set can appear twice; removeInUnion filters
	 * it by head URI.
	 */
	private ArrayList<Set<Class>> _inUnions = null;
	private TreeSet<XValuesFrom> _inSomeValuesFrom = null;
	private TreeSet<XValuesFrom> _allValuesFrom = null;
	private TreeSet<Cardinality> _cardinality = null;
	private ArrayList<Set<Class>> _inIntersections = null;
	/**
	 * Separate from _inIntersections; removeIntersection touches only this list.
	 */
	private ArrayList<Set<Class>> _intersection = null;
	private TreeSet<HasValue> _hasValues = null;
	
	public Class(Node uri) {
		super(uri);
	}

	public boolean addInIntersection(Set<Class> c){
		if(_inIntersections == null)
			_inIntersections = new ArrayList<Set<Class>>();
		return _inIntersections.add(c);
	}
	
	public boolean addAllInIntersection(Collection<Set<Class>> intersections){
		if(_inIntersections == null)
			_inIntersections = new ArrayList<Set<Class>>();
		return _inIntersections.addAll(intersections);
	}
	
	public ArrayList<Set<Class>> getInIntersections(){
		return _inIntersections;
	}
	
	public boolean addIntersection(Set<Class> c){
		if(_intersection == null)
			_intersection = new ArrayList<Set<Class>>();
		return _intersection.add(c);
	}
	
	public void addAllIntersection(Collection<Set<Class>> intersections){
		if(_intersection == null)
			_intersection = new ArrayList<Set<Class>>();
		_intersection.addAll(intersections);
	}
	
	public ArrayList<Set<Class>> getIntersection(){
		return _intersection; 
	}
	
	/**
	 * Rebuilds the list without every set whose head URI equals headURI, so all matches go, not
	 * only the first. Returns false when the list was never created. For example, heads a, b, a
	 * with headURI a leave [b] and return true.
	 */
	public boolean removeIntersection(Node headURI){
		if(_intersection == null)
			return false;
		ArrayList<Set<Class>> temp = new ArrayList<Set<Class>>();
		boolean rm = false;
		for(Set<Class> c: _intersection){
			if(!c.getHeadURI().equals(headURI))
				temp.add(c);
			else
				rm = true;
		}
		_intersection = temp;
		return rm;
	}
	
	public boolean addAllSuperClass(TreeSet<Class> subClassOf){
		if(_superClasses == null)
			_superClasses = new TreeSet<Class>();
		return _superClasses.addAll(subClassOf);
	}
	
	public boolean addSuperClass(Class subClassOf){
		if(_superClasses == null)
			_superClasses = new TreeSet<Class>();
		return _superClasses.add(subClassOf);
	}
	
	public TreeSet<Class> getSuperClasses(){
		return _superClasses;
	}
	
	public boolean addAllInUnion(ArrayList<Set<Class>> union){
		if(_inUnions == null)
			_inUnions = new ArrayList<Set<Class>>();
		return _inUnions.addAll(union);
	}
	
	public boolean addInUnion(Set<Class> union){
		if(_inUnions == null)
			_inUnions = new ArrayList<Set<Class>>();
		return _inUnions.add(union);
	}
	
	public ArrayList<Set<Class>> getInUnions(){
		return _inUnions;
	}
	
	/**
	 * Same filtering as removeIntersection, applied to _inUnions.
	 */
	public boolean removeInUnion(Node headURI){
		if(_inUnions == null)
			return false;
		ArrayList<Set<Class>> temp = new ArrayList<Set<Class>>();
		boolean rm = false;
		for(Set<Class> c: _inUnions){
			if(!c.getHeadURI().equals(headURI))
				temp.add(c);
			else
				rm = true;
		}
		_inUnions = temp;
		return rm;
	}
	
	public boolean addEquivalentClass(Class equivalentClass){
		if(_equivalentClasses == null)
			_equivalentClasses = new TreeSet<Class>();
		return _equivalentClasses.add(equivalentClass);
	}
	
	public boolean addAllEquivalentClass(Collection<Class> equivalentClasses){
		if(_equivalentClasses == null)
			_equivalentClasses = new TreeSet<Class>();
		return _equivalentClasses.addAll(equivalentClasses);
	}
	
	public TreeSet<Class> getEquivalentClasses(){
		return _equivalentClasses;
	}
	
	public boolean addInEquivalentClass(Class inEquivalentClass){
		if(_inEquivalentClasses == null)
			_inEquivalentClasses = new TreeSet<Class>();
		return _inEquivalentClasses.add(inEquivalentClass);
	}
	
	public boolean addAllInEquivalentClass(Collection<Class> inEquivalentClasses){
		if(_inEquivalentClasses == null)
			_inEquivalentClasses = new TreeSet<Class>();
		return _inEquivalentClasses.addAll(inEquivalentClasses);
	}
	
	public TreeSet<Class> getInEquivalentClasses(){
		return _inEquivalentClasses;
	}
	
	public boolean addInSomeValuesFrom(XValuesFrom svf){
		if(_inSomeValuesFrom == null)
			_inSomeValuesFrom = new TreeSet<XValuesFrom>();
		return _inSomeValuesFrom.add(svf);
	}
	
	public boolean addAllInSomeValuesFrom(Collection<XValuesFrom> svfs){
		if(_inSomeValuesFrom == null)
			_inSomeValuesFrom = new TreeSet<XValuesFrom>();
		return _inSomeValuesFrom.addAll(svfs);
	}
	
	public TreeSet<XValuesFrom> getInSomeValuesFrom(){
		return _inSomeValuesFrom;
	}
	
	/**
	 * Adds a single restriction despite the name; addAllAllValuesFrom is the bulk form.
	 */
	public boolean addAllValuesFrom(XValuesFrom svf){
		if(_allValuesFrom == null)
			_allValuesFrom = new TreeSet<XValuesFrom>();
		return _allValuesFrom.add(svf);
	}
	
	public boolean addAllAllValuesFrom(Collection<XValuesFrom> svfs){
		if(_allValuesFrom == null)
			_allValuesFrom = new TreeSet<XValuesFrom>();
		return _allValuesFrom.addAll(svfs);
	}
	
	public TreeSet<XValuesFrom> getAllValuesFrom(){
		return _allValuesFrom;
	}
	
	/**
	 * Duplicates are judged by Cardinality.compareTo, which also compares the subject class.
	 */
	public boolean addCardinality(Cardinality svf){
		if(_cardinality == null)
			_cardinality = new TreeSet<Cardinality>();
		return _cardinality.add(svf);
	}
	
	public boolean addAllCardinality(Collection<Cardinality> svfs){
		if(_cardinality == null)
			_cardinality = new TreeSet<Cardinality>();
		return _cardinality.addAll(svfs);
	}
	
	public TreeSet<Cardinality> getCardinality(){
		return _cardinality;
	}
	
	public boolean addHasValue(HasValue hv){
		if(_hasValues == null)
			_hasValues = new TreeSet<HasValue>();
		return _hasValues.add(hv);
	}
	
	public boolean addAllHasValues(Collection<HasValue> hvs){
		if(_hasValues == null)
			_hasValues = new TreeSet<HasValue>();
		return _hasValues.addAll(hvs);
	}
	
	public TreeSet<HasValue> getHasValues(){
		return _hasValues;
	}
	
	/**
	 * Shows only the URI, not the collected axioms.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("Class: "+_uri);
		
		return buf.toString();
	}
}
