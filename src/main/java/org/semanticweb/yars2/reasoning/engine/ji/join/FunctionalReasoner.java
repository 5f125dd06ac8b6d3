package org.semanticweb.yars2.reasoning.engine.ji.join;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;

/**
 * owl:FunctionalProperty: {s p a, s p b} |= a owl:sameAs b. The index is grouped by subject and
 * predicate; a group with a new value and at least two values links its first value to every
 * other one. Literal values are skipped.
 */
public class FunctionalReasoner extends OnDiskReasoner {
	private int _rule;
	
	public FunctionalReasoner(String dir) throws IOException {
		this(dir, Reasoner.RULES.get(OWL.FUNCTIONALPROPERTY));
	}
	
	protected FunctionalReasoner(String dir, int rule) throws IOException {
		super(dir, rule);
		_rule = rule;
	}
	
	@Override
	public Iterator<Node[]> performReasoning(NodeBlockInputStream sai) throws IOException, ParseException {
		_round++;
		_addedRound = 0;
		Iterator<Node[]> in = prepareIndex(sai);
		
		ArrayList<Node[]> sameas = new ArrayList<Node[]>();
		Node[] key = null;
		TreeSet<Node> values = new TreeSet<Node>();
		boolean fresh = false;
		while (true){
			Node[] line = in.hasNext() ? in.next() : null;
			if (line == null || key == null || !line[0].equals(key[0]) || !line[1].equals(key[1])){
				if (fresh && values.size() > 1){
					Iterator<Node> iter = values.iterator();
					Node first = iter.next();
					while (iter.hasNext()){
						Node[] sa = {first, OWL.SAMEAS, iter.next(), Reasoner.PRIMITIVES_CONTEXT[_rule]};
						sameas.add(sa);
					}
				}
				if (line == null)
					break;
				key = line;
				values = new TreeSet<Node>();
				fresh = false;
			}
			if (line[2] instanceof Literal)
				continue;
			values.add(line[2]);
			if (JoinIndexContext.parse((Resource)line[3]).getRound() == _round-1)
				fresh = true;
		}
		return sameas.iterator();
	}
}
