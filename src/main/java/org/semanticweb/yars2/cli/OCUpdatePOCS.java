package org.semanticweb.yars2.cli;

import org.semanticweb.yars.nx.Resource;

/**
 * Updates the POCS index after object consolidation; only the context of the statements that
 * consolidation adds is used so far.
 */
public class OCUpdatePOCS {
	public static final Resource OCCONTEXT = new Resource("http://sw.deri.org/2006/10/objcon/");
}
