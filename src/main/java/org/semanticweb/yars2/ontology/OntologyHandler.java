package org.semanticweb.yars2.ontology;

import org.semanticweb.yars.nx.Resource;

/**
 * Splits URIs of ontology terms into their namespaces.
 */
public class OntologyHandler {
	/**
	 * @param ontology location of ontology data; not read by getNamespace, may be null
	 */
	public OntologyHandler(String ontology) {
	}

	/**
	 * Returns the URI up to and including its last '#' or '/', or "" when it has neither.
	 */
	public String getNamespace(Resource r) {
		String uri = r.toString();
		int i = Math.max(uri.lastIndexOf('#'), uri.lastIndexOf('/'));
		return uri.substring(0, i+1);
	}
}
