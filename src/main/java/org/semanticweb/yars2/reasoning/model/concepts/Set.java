/*
 * Keeps a sorted, duplicate-free group of serializable elements together with a subject Class and
 * a head Node that can be cleared to null; elements must be mutually comparable because they are
 * held in a TreeSet.
 */
package org.semanticweb.yars2.reasoning.model.concepts;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;

public class Set<E extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected TreeSet<E> _elements = new TreeSet<E>();

	protected Node _headURI;

	protected Class _subjClass;

	public Set(Class subjClass, Node headURI) {
		_subjClass = subjClass;
		_elements = new TreeSet<E>();
		_headURI = headURI;
	}

	public boolean addElement(E c) {
		return _elements.add(c);
	}

	public String toString() {
		return "Set: -- contains " + _elements;
	}

	/**
	 * Returns the live set, so callers' changes alter this object until setElements swaps in a new
	 * set.
	 */
	public TreeSet<E> getElements() {
		return _elements;
	}

	public Class getSubjectClass() {
		return _subjClass;
	}

	/**
	 * Copies c into a fresh set, dropping duplicates.
	 */
	public void setElements(Collection<E> c) {
		_elements = new TreeSet<E>();
		_elements.addAll(c);
	}
	
	public void removeHeadURI() {
		_headURI = null;
	}

	public Node getHeadURI() {
		return _headURI;
	}

	public void setHeadURI(Node headURI) {
		_headURI = headURI;
	}

}
