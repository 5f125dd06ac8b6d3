package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;

/**
 * owl:InverseFunctionalProperty: {a p o, b p o} |= a owl:sameAs b. Statements are kept in
 * O,P,S,C order, so the grouping of FunctionalReasoner works on (object, predicate).
 */
public class InverseFunctionalReasoner extends FunctionalReasoner {
	
	public InverseFunctionalReasoner(String dir) throws IOException {
		super(dir, Reasoner.RULES.get(OWL.INVERSEFUNCTIONALPROPERTY));
	}
	
	@Override
	public void addStatement(Node[] q) throws IOException {
		if (!unique(q))
			return;
		_added++;
		_addedRound++;
		_hasChanged = true;
		Node[] quad = {q[0], q[1], q[2], new JoinIndexContext(_contextStr, _round, TransitiveReasoner.INV_ORDER)};
		_current_input.write(Reorder.reorder(quad, TransitiveReasoner.INV_REORDER));
	}
}
