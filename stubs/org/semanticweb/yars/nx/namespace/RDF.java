// Stand-in for the outside node library: only the constants this project uses.
package org.semanticweb.yars.nx.namespace;

import org.semanticweb.yars.nx.Resource;

public class RDF {
	public static final String NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final Resource TYPE = new Resource(NS + "type");
	public static final Resource FIRST = new Resource(NS + "first");
	public static final Resource REST = new Resource(NS + "rest");
	public static final Resource NIL = new Resource(NS + "nil");
}
