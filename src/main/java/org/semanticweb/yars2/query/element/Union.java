/*
 * Query pattern element for alternatives, held as an ordered list of elements.
 */
package org.semanticweb.yars2.query.element;

import java.util.ArrayList;

/**
 * Alternatives { ... } UNION { ... }; each one is a Group.
 */
public class Union extends ArrayList<Element> implements Element {
	private static final long serialVersionUID = 1L;

	public String toString(){
		StringBuffer buf=new StringBuffer();
		for(Element e:this){
			// A non-empty buffer means an entry is already written, so UNION goes only between
			// entries.
			if(buf.length()>0)
				buf.append(" UNION ");
			buf.append(e);
		}
		return buf.toString();
	}
}
