// Stand-in for the outside node library: only the constants this project uses.
package org.semanticweb.yars.nx.namespace;

import org.semanticweb.yars.nx.Resource;

/**
 * Declares only some of the OWL vocabulary terms as resources, while the library's OWL class
 * declares more, so any other term has to be added here before it can be used.
 */
public class OWL {
	public static final String NS = "http://www.w3.org/2002/07/owl#";
	public static final Resource SAMEAS = new Resource(NS + "sameAs");
	public static final Resource SOMEVALUESFROM = new Resource(NS + "someValuesFrom");
	public static final Resource ALLVALUESFROM = new Resource(NS + "allValuesFrom");
	public static final Resource ONPROPERTY = new Resource(NS + "onProperty");
	public static final Resource HASVALUE = new Resource(NS + "hasValue");
	public static final Resource CARDINALITY = new Resource(NS + "cardinality");
	public static final Resource MAXCARDINALITY = new Resource(NS + "maxCardinality");
	public static final Resource MINCARDINALITY = new Resource(NS + "minCardinality");
	public static final Resource INTERSECTIONOF = new Resource(NS + "intersectionOf");
	public static final Resource UNIONOF = new Resource(NS + "unionOf");
	public static final Resource ONEOF = new Resource(NS + "oneOf");
	public static final Resource INVERSEOF = new Resource(NS + "inverseOf");
	public static final Resource EQUIVALENTCLASS = new Resource(NS + "equivalentClass");
	public static final Resource EQUIVALENTPROPERTY = new Resource(NS + "equivalentProperty");
	public static final Resource THING = new Resource(NS + "Thing");
	public static final Resource TRANSITIVEPROPERTY = new Resource(NS + "TransitiveProperty");
	public static final Resource SYMMETRICPROPERTY = new Resource(NS + "SymmetricProperty");
	public static final Resource FUNCTIONALPROPERTY = new Resource(NS + "FunctionalProperty");
	public static final Resource INVERSEFUNCTIONALPROPERTY = new Resource(NS + "InverseFunctionalProperty");
}
