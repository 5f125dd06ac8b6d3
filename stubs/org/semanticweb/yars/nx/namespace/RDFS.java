// Stand-in for the outside node library: only the constants this project uses.
package org.semanticweb.yars.nx.namespace;

import org.semanticweb.yars.nx.Resource;

public class RDFS {
	public static final String NS = "http://www.w3.org/2000/01/rdf-schema#";
	public static final Resource RESOURCE = new Resource(NS + "Resource");
	public static final Resource SUBCLASSOF = new Resource(NS + "subClassOf");
	public static final Resource SUBPROPERTYOF = new Resource(NS + "subPropertyOf");
	public static final Resource DOMAIN = new Resource(NS + "domain");
	public static final Resource RANGE = new Resource(NS + "range");
}
