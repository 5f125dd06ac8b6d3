/*
 * Applies 17 forward-chaining rules, each switched on by one entry of a boolean array, to a stream
 * of RDF statements, using a ConceptIndex to look up property and class axioms by URI.
 * performReasoning feeds each input triple to performInference, which routes rdf:type statements
 * to the class rules and all others to the property rules. Every derived statement goes through
 * handleNewStmt, which filters it with an MRUDistinct, prints it and feeds it back into the same
 * rules, so derivations chain recursively. Input statements themselves are not printed.
 */
package org.semanticweb.yars2.reasoning.webapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.reasoning.engine.ji.join.MRUDistinct;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.model.concepts.Cardinality;
import org.semanticweb.yars2.reasoning.model.concepts.HasValue;
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.Set;

public class SimpleReasoner {
	
	/**
	 * Length the run array must have; indices 0 to 9 select property rules and 10 to 16 select
	 * class rules.
	 */
	public static final int RULES = 17;
	
	private ConceptIndex _ci;
	public static int DONE_LIMIT_SIZE = 5000;
	
	public SimpleReasoner(ConceptIndex ci) throws IOException{
		_ci = ci;
	}
	
	/**
	 * A single MRUDistinct is shared across all input statements and every derivation from them,
	 * so checkUnique sees every statement of the request.
	 */
	public void performReasoning(boolean[] run, boolean allowL, Iterator<Node[]> in,
			PrintWriter os) throws IOException, ParseException {
		MRUDistinct mrud = new MRUDistinct();
		while (in.hasNext()) {
			Node[] next = in.next();
			performInference(run, allowL, next, mrud, os);
		}
	}
	
	/**
	 * Recursion along a branch stops only when checkUnique returns false or no enabled rule yields
	 * a statement; statements passing the check are printed before their own consequences.
	 */
	private void handleNewStmt(boolean[] run, boolean allowL, Node[] stmt, MRUDistinct mrud, PrintWriter os) throws IOException {
		if (!mrud.checkUnique(stmt))
			return;

		os.println(Nodes.toN3(stmt));
		
		if (stmt[1].equals(RDF.TYPE))
			performClassInference(run, allowL, stmt, mrud, os);
		else
			performPropertyInference(run, allowL, stmt, mrud, os);
	}

	public void performInference(boolean[] run, boolean allowL, Node[] stmt, MRUDistinct mrud, PrintWriter os)
			throws IOException {
		
		Node[] triple;
		// Quads and longer tuples are cut to their first three nodes, so the context node plays no
		// part in the check below; shorter tuples are ignored.
		if (stmt.length == 3)
			triple = stmt;
		else if (stmt.length > 3)
			triple = getTriple(stmt);
		else
			return;

		// Unlike handleNewStmt, an accepted input triple is not printed, only the statements
		// derived from it.
		if (!mrud.checkUnique(triple))
			return;
		
		if (stmt[1].equals(RDF.TYPE))
			performClassInference(run, allowL, triple, mrud, os);
		else
			performPropertyInference(run, allowL, triple, mrud, os);
	}

	private void performPropertyInference(boolean[] run, boolean allowL, Node[] quad, MRUDistinct mrud, PrintWriter os)
			throws IOException {

		// A predicate with no entry in the index ends the property rules for this statement.
		Property p = _ci.getProperty(quad[1]);
		if (p == null)
			return;

		TreeSet<Property> sps = null;

		// Rules 0 to 2 copy the statement onto each super, equivalent or in-equivalent property;
		// index entries without a URI are skipped.
		if(run[0]){
			sps = p.getSuperProperties();
			if (sps != null)
				for (Property sp : sps) {
					Node n = sp.getURI();
					if (n != null) {
						Node[] na = { quad[0], n, quad[2] };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}
		
		if(run[1]){
			sps = p.getEquivalentProperties();
			if (sps != null)
				for (Property sp : sps) {
					Node n = sp.getURI();
					if (n != null) {
						Node[] na = { quad[0], n, quad[2] };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}
		
		if(run[2]){
			sps = p.getInEquivalentProperties();
			if (sps != null)
				for (Property sp : sps) {
					Node n = sp.getURI();
					if (n != null) {
						Node[] na = { quad[0], n, quad[2] };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}
		
		// Rules 3, 4, 5 and 7 put the object in subject position, so they skip literal objects
		// unless allowL is set; for example, with p symmetric, s p o yields o p s.
		if(run[3] && p.isSymmetric() && (!(quad[2] instanceof Literal) || allowL)) {
			Node[] na = { quad[2], quad[1], quad[0] };
			handleNewStmt(run, allowL, na, mrud, os);
		}
		
		if(run[4] && p.getInversesOf() != null && p.getInversesOf().size() != 0 && (!(quad[2] instanceof Literal) || allowL))
			for (Property inv : p.getInversesOf()) {
				Node[] na = { quad[2], inv.getURI(), quad[0] };
				handleNewStmt(run, allowL, na, mrud, os);
			}
		
		if(run[5] && p.getInInversesOf() != null && p.getInInversesOf().size() != 0 && (!(quad[2] instanceof Literal) || allowL))
			for (Property inv : p.getInInversesOf()) {
				Node[] na = { quad[2], inv.getURI(), quad[0] };
				handleNewStmt(run, allowL, na, mrud, os);
			}
		
		if(run[6] && p.getDomains() != null && p.getDomains().size() != 0)
			for (org.semanticweb.yars2.reasoning.model.concepts.Class c : p.getDomains()) {
				Node n = c.getURI();
				if (n != null) {
					Node[] na = { quad[0], RDF.TYPE, n };
					handleNewStmt(run, allowL, na, mrud, os);
				}
			}

		if(run[7] && p.getRanges() != null && p.getRanges().size() != 0 && (!(quad[2] instanceof Literal) || allowL))
			for (org.semanticweb.yars2.reasoning.model.concepts.Class c : p.getRanges()) {
				Node n = c.getURI();
				if (n != null) {
					Node[] na = { quad[2], RDF.TYPE, n };
					handleNewStmt(run, allowL, na, mrud, os);
				}
			}

		// Rule 8 types the subject with a restriction's subject class when the object equals the
		// restriction's value.
		if(run[8] && p.getHasValue() != null && p.getHasValue().size() > 0) {
			for (HasValue hv : p.getHasValue())
				if (hv.getValue().equals(quad[2])) {
					Node n = hv.getSubjectClass().getURI();
					if (n != null) {
						Node[] na = { quad[0], RDF.TYPE, n };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}

		if (p.getCardinalities() != null && p.getCardinalities().size() > 0) {
			TreeSet<Cardinality> cards = p.getCardinalities();
			for (Cardinality c : cards) {
				// Rule 9: a statement with this property meets a minimum cardinality of exactly 1,
				// so the subject gets the restriction's subject class.
				if(run[9] && c.getMinCardinality() == 1) {
					Node[] na = { quad[0], RDF.TYPE, c.getSubjectClass().getURI() };
					handleNewStmt(run, allowL, na, mrud, os);
				}
			}
		}
	}

	private void performClassInference(boolean[] run, boolean allowL, Node[] quad, MRUDistinct mrud, PrintWriter os)
			throws IOException {

		// Class rules key on the object of an rdf:type statement; quad[1] is reused as the
		// predicate of every derived type statement.
		org.semanticweb.yars2.reasoning.model.concepts.Class c = _ci.getClass(quad[2]);
		
		if(c==null)
			return;
		
		if(run[10]){
			TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> ecs = c.getEquivalentClasses();
			if (ecs != null)
				for (org.semanticweb.yars2.reasoning.model.concepts.Class ec : ecs) {
					Node n = ec.getURI();
					if (n != null) {
						Node[] na = { quad[0], quad[1], n };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}
		
		if(run[11]){
			TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> ecs = c.getInEquivalentClasses();
			if (ecs != null)
				for (org.semanticweb.yars2.reasoning.model.concepts.Class ec : ecs) {
					Node n = ec.getURI();
					if (n != null) {
						Node[] na = { quad[0], quad[1], n };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}
		if(run[12]){
			TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> ecs = c.getSuperClasses();
			if (ecs != null)
				for (org.semanticweb.yars2.reasoning.model.concepts.Class ec : ecs) {
					Node n = ec.getURI();
					if (n != null) {
						Node[] na = { quad[0], quad[1], n };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
		}
		
		if(run[13]){
			// Rule 13: membership in any class of a union implies membership in the union's own
			// class.
			ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> unions = c.getInUnions();
			if (unions != null) {
				for (Set<org.semanticweb.yars2.reasoning.model.concepts.Class> u : unions) {
					Node n = u.getSubjectClass().getURI();
					if (n != null) {
						Node[] na = { quad[0], quad[1], n };
						handleNewStmt(run, allowL, na, mrud, os);
					}
				}
			}
		}
		
		if(run[14]){
			ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> ints = c.getInIntersections();
			if (ints != null) {
				for (Set<org.semanticweb.yars2.reasoning.model.concepts.Class> i : ints) {
					if (i.getElements().size() == 1) {
						// an intersection with a single element is implied by that element alone
						Node[] na = { quad[0], quad[1],
								i.getSubjectClass().getURI() };
						handleNewStmt(run, allowL, na, mrud, os);
	
					}
				}
			}
		}
		
		if(run[15]){
			// Rule 15: the intersections defining c imply membership in each of their elements.
			ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> ints = c.getIntersection();
			if (ints != null) {
				for (Set<org.semanticweb.yars2.reasoning.model.concepts.Class> i : ints) {
					TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> ecs = i.getElements();
					for (org.semanticweb.yars2.reasoning.model.concepts.Class ec : ecs) {
						Node n = ec.getURI();
						if (n != null) {
							Node[] na = { quad[0], quad[1], n };
							handleNewStmt(run, allowL, na, mrud, os);
						}
					}
				}
			}
		}
		
		// Rule 16 turns class membership into the property value a hasValue restriction demands,
		// giving s onProperty value.
		if (run[16] && c.getHasValues() != null && c.getHasValues().size() > 0) {
			for (HasValue hv : c.getHasValues()) {
				Node n = hv.getSubjectClass().getURI();
				if (n != null) {
					Node[] na = { quad[0], hv.getOnProperty().getURI(),	hv.getValue() };
					handleNewStmt(run, allowL, na, mrud, os);
				}
			}
		}
	}
	
	/**
	 * Returns short arrays unchanged and copies the first three nodes of longer ones, leaving the
	 * caller's array untouched.
	 */
	private static Node[] getTriple(Node[] q) {
		if (q.length <= 3)
			return q;
		else
			return (new Node[] { q[0], q[1], q[2] });
	}	
}
