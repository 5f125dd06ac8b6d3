/*
 * Pairs a subject Class with a Property and a target Class, and gives the triple a total order so
 * it can be sorted or kept in ordered sets.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.io.Serializable;

public class XValuesFrom implements Serializable, Comparable<XValuesFrom> {

	private static final long serialVersionUID = 1L;

	private Property _onProperty;

	private Class _onClass;

	private Class _subC;

	public XValuesFrom(Class subc, Property onproperty, Class onclass) {

		_onProperty = onproperty;
		_onClass = onclass;
		_subC = subc;
	}

	public Class getOnClass() {
		return _onClass;
	}

	public Property getOnProperty() {
		return _onProperty;
	}
	
	public Class getSubjectClass() {
		return _subC;
	}

	/**
	 * Compares property first, then target class, then subject class; two entries with equal
	 * property and target class are ranked by subject class alone.
	 */
	public int compareTo(XValuesFrom xvf) {
		int comp = _onProperty.compareTo(xvf._onProperty);
		if (comp == 0) {
			comp = _onClass.compareTo(xvf._onClass);
			if (comp == 0) {
				comp = _subC.compareTo(xvf._subC);
			}
		}
		return comp;
	}
}
