/*
 * Holds what is known about one OWL property: domains and ranges, super, equivalent and inverse
 * properties, the restrictions that use it, and four characteristic flags. Each collection stays
 * null until its first add creates a TreeSet, so getters return null for anything never added.
 * Otherwise they return the stored sets themselves. Sets deduplicate by compareTo: classes and
 * properties by URI, restrictions by all their fields. The flags start false and can only be set.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.util.Collection;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;

public class Property extends Concept {
	private static final long serialVersionUID = 1L;
	/**
	 * Domain and range classes, ordered and deduplicated by URI; addDomain and addAllDomain both
	 * create the set on demand.
	 */
	private TreeSet<Class> _domain;
	private TreeSet<Class> _range;	
	
	private TreeSet<Property> _superProperties;
	private TreeSet<Property> _equivalentProperties;
	private TreeSet<Property> _inEquivalentProperties;
	
	/**
	 * _inverseOf and _inInverseOf are filled by separate methods; adding to one touches neither
	 * the other set nor the property being added.
	 */
	private TreeSet<Property> _inverseOf;
	private TreeSet<Property> _inInverseOf;
	
	/**
	 * Restriction sets kept apart by kind, each created on its first add.
	 */
	private TreeSet<XValuesFrom> _allValuesFrom;
	private TreeSet<XValuesFrom> _someValuesFrom;	
	
	private TreeSet<HasValue> _hasValue;
	
	private TreeSet<Cardinality> _cardinality;
	
	private boolean _isInverseFunctional = false;
	private boolean _isFunctional = false;
	private boolean _isTransitive = false;
	private boolean _isSymmetric = false;
	
	public Property(Node uri) {
		super(uri);
	}
	
	/**
	 * Adds a single restriction; it returns false when one that compares equal is already present.
	 */
	public boolean addAllValuesFrom(XValuesFrom a){
		if(_allValuesFrom == null)
			_allValuesFrom = new TreeSet<XValuesFrom>();
		return _allValuesFrom.add(a);
	}

	public boolean addSomeValuesFrom(XValuesFrom s){
		if(_someValuesFrom == null)
			_someValuesFrom = new TreeSet<XValuesFrom>();
		return _someValuesFrom.add(s);
	}
	
	public boolean addHasValue(HasValue h){
		if(_hasValue == null)
			_hasValue = new TreeSet<HasValue>();
		return _hasValue.add(h);
	}
	
	/**
	 * Two cardinalities that differ only in subject class are both kept, because
	 * Cardinality.compareTo checks the subject class last.
	 */
	public boolean addCardinality(Cardinality c){
		if(_cardinality == null)
			_cardinality = new TreeSet<Cardinality>();
		return _cardinality.add(c);
	}
	
	public TreeSet<HasValue> getHasValue(){
		return _hasValue;
	}
	
	public TreeSet<XValuesFrom> getAllValuesFrom(){
		return _allValuesFrom;
	}
	
	public TreeSet<XValuesFrom> getSomeValuesFrom(){
		return _someValuesFrom;
	}
	
	/**
	 * Returns null until addCardinality has run at least once.
	 */
	public TreeSet<Cardinality> getCardinalities(){		
		return _cardinality;
	}
	
	public boolean addDomain(Class c){
		if(_domain == null)
			_domain = new TreeSet<Class>();
		return _domain.add(c);
	}
	
	public boolean addRange(Class c){
		if(_range == null)
			_range = new TreeSet<Class>();
		return _range.add(c);
	}
	
	public boolean addInverseOf(Property inverseOf){
		if(_inverseOf == null)
			_inverseOf = new TreeSet<Property>();
		return _inverseOf.add(inverseOf);
	}
	
	public boolean addAllInverseOf(Collection<Property> inverses){
		if(_inverseOf == null)
			_inverseOf = new TreeSet<Property>();
		return _inverseOf.addAll(inverses);
	}
	
	public TreeSet<Property> getInversesOf(){
		return _inverseOf;
	}
	
	public boolean addInInverseOf(Property inInverseOf){
		if(_inInverseOf == null)
			_inInverseOf = new TreeSet<Property>();
		return _inInverseOf.add(inInverseOf);
	}
	
	public boolean addAllInInverseOf(Collection<Property> inInverses){
		if(_inInverseOf == null)
			_inInverseOf = new TreeSet<Property>();
		return _inInverseOf.addAll(inInverses);
	}
	
	public TreeSet<Property> getInInversesOf(){
		return _inInverseOf;
	}
	
	public boolean addAllSuperProperty(Collection<Property> superProperties){
		if(_superProperties == null)
			_superProperties = new TreeSet<Property>();
		return _superProperties.addAll(superProperties);
	}
	
	public boolean addSuperProperty(Property superProperty){
		if(_superProperties == null)
			_superProperties = new TreeSet<Property>();
		return _superProperties.add(superProperty);
	}
	
	public boolean addEquivalentProperty(Property equivalentProperty){
		if(_equivalentProperties == null)
			_equivalentProperties = new TreeSet<Property>();
		return _equivalentProperties.add(equivalentProperty);
	}
	
	public boolean addAllEquivalentProperty(Collection<Property> equivalentProperties){
		if(_equivalentProperties == null)
			_equivalentProperties = new TreeSet<Property>();
		return _equivalentProperties.addAll(equivalentProperties);
	}
	
	public TreeSet<Property> getEquivalentProperties(){
		return _equivalentProperties;
	}
	
	public boolean addInEquivalentProperty(Property inEquivalentProperty){
		if(_inEquivalentProperties == null)
			_inEquivalentProperties = new TreeSet<Property>();
		return _inEquivalentProperties.add(inEquivalentProperty);
	}
	
	public boolean addAllInEquivalentProperty(Collection<Property> inEquivalentProperties){
		if(_inEquivalentProperties == null)
			_inEquivalentProperties = new TreeSet<Property>();
		return _inEquivalentProperties.addAll(inEquivalentProperties);
	}
	
	public TreeSet<Property> getInEquivalentProperties(){
		return _inEquivalentProperties;
	}
	
	public TreeSet<Property> getSuperProperties(){
		return _superProperties;
	}	
	
	public TreeSet<Class> getRanges(){
		return _range;
	}
	
	public boolean addAllRange(Collection<Class> ranges){
		if(_range == null)
			_range = new TreeSet<Class>();
		return _range.addAll(ranges);
	}
	
	public TreeSet<Class> getDomains(){
		return _domain;
	}
	
	public boolean addAllDomain(Collection<Class> domain){
		if(_domain == null)
			_domain = new TreeSet<Class>();
		return _domain.addAll(domain);
	}
	
	/**
	 * Flags can be set but never cleared, so a property once flagged stays flagged for as long as
	 * the object lives.
	 */
	public void flagInverseFunctional(){
		_isInverseFunctional = true;
	}
	
	public boolean isInverseFunctional(){
		return _isInverseFunctional;
	}
	
	public void flagFunctional(){
		_isFunctional = true;
	}
	
	public boolean isFunctional(){
		return _isFunctional;
	}
	
	public void flagTransitive(){
		_isTransitive = true;
	}
	
	public boolean isTransitive(){
		return _isTransitive;
	}
	
	public void flagSymmetric(){
		_isSymmetric = true;
	}
	
	public boolean isSymmetric(){
		return _isSymmetric;
	}
	
	/**
	 * Shows only the URI, not domains, ranges or flags.
	 */
	public String toString(){
		return "Property: "+_uri;
	}
}
