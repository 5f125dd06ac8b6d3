/*
 * Query pattern element for OPTIONAL, wrapping one inner element that prints after the keyword.
 */
package org.semanticweb.yars2.query.element;

public class Optional implements Element {
	private static final long serialVersionUID = 1L;
	Element _e;

	public Optional(Element e){
		_e=e;
	}

	public Element getOptional(){
		return _e;
	}

	public String toString(){
		return "OPTIONAL "+_e;
	}
}
