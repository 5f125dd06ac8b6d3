/*
 * Query pattern element for a braced group: an ordered list of elements, printed space-separated
 * inside braces.
 */
package org.semanticweb.yars2.query.element;

import java.util.ArrayList;

/**
 * A group graph pattern { ... }.
 */
public class Group extends ArrayList<Element> implements Element {
	private static final long serialVersionUID = 1L;

	public String toString(){
		StringBuffer buf=new StringBuffer("{ ");
		for(Element e:this)
			buf.append(e+" ");
		buf.append("}");
		return buf.toString();
	}
}
