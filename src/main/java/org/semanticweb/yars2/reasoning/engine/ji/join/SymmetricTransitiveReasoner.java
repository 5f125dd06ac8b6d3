package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;

/**
 * Closure of properties that are both symmetric and transitive: every statement is joined
 * together with its mirror.
 */
public class SymmetricTransitiveReasoner extends TransitiveReasoner {
	
	public SymmetricTransitiveReasoner(String dir) throws IOException {
		super(dir);
	}
	
	@Override
	public void addStatement(Node[] q) throws IOException {
		super.addStatement(q);
		super.addStatement(Reasoner.getSymmetricQuad(q));
	}
}
