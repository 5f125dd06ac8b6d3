package org.semanticweb.yars2.reasoning.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars2.reasoning.engine.inmem.Reasoner;
import org.semanticweb.yars2.reasoning.model.concepts.Cardinality;
import org.semanticweb.yars2.reasoning.model.concepts.Class;
import org.semanticweb.yars2.reasoning.model.concepts.HasValue;
import org.semanticweb.yars2.reasoning.model.concepts.Individual;
import org.semanticweb.yars2.reasoning.model.concepts.List;
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.Set;
import org.semanticweb.yars2.reasoning.model.concepts.XValuesFrom;

/**
 * Builds a ConceptIndex from T-Box statements, in any order. The _nas/_nao predicates written by
 * AuthorityIterator keep only the direction whose subject (_nao) or object (_nas) is
 * authoritative; rdf:first_nao marks a list member that takes no part in rules fired on it.
 */
public class ConceptIndexFactory {
	
	public static ConceptIndex buildConceptIndex(Iterator<Node[]> tbox){
		HashMap<Node,ArrayList<Node[]>> bySubject = new HashMap<Node,ArrayList<Node[]>>();
		ArrayList<Node[]> stmts = new ArrayList<Node[]>();
		while(tbox.hasNext()){
			Node[] na = tbox.next();
			stmts.add(na);
			ArrayList<Node[]> s = bySubject.get(na[0]);
			if(s == null){
				s = new ArrayList<Node[]>();
				bySubject.put(na[0], s);
			}
			s.add(na);
		}
		
		ConceptIndex ci = new ConceptIndex();
		for(Node[] na:stmts)
			handleStatement(ci, na, bySubject);
		return ci;
	}
	
	private static void handleStatement(ConceptIndex ci, Node[] na, HashMap<Node,ArrayList<Node[]>> bySubject){
		Node s = na[0], p = na[1], o = na[2];
		boolean nas = p.toString().endsWith(Reasoner.NA_SUBJ), nao = p.toString().endsWith(Reasoner.NA_OBJ);
		if(nas || nao)
			p = new Resource(p.toString().substring(0, p.toString().length()-Reasoner.NA_OBJ.length()));
		
		if(p.equals(RDFS.SUBCLASSOF)){
			getClass(ci, s).addSuperClass(getClass(ci, o));
		}else if(p.equals(OWL.EQUIVALENTCLASS)){
			if(!nao)
				getClass(ci, s).addEquivalentClass(getClass(ci, o));
			if(!nas)
				getClass(ci, o).addInEquivalentClass(getClass(ci, s));
		}else if(p.equals(RDFS.SUBPROPERTYOF)){
			getProperty(ci, s).addSuperProperty(getProperty(ci, o));
		}else if(p.equals(OWL.EQUIVALENTPROPERTY)){
			if(!nao)
				getProperty(ci, s).addEquivalentProperty(getProperty(ci, o));
			if(!nas)
				getProperty(ci, o).addInEquivalentProperty(getProperty(ci, s));
		}else if(p.equals(OWL.INVERSEOF)){
			if(!nao)
				getProperty(ci, s).addInverseOf(getProperty(ci, o));
			if(!nas)
				getProperty(ci, o).addInInverseOf(getProperty(ci, s));
		}else if(p.equals(RDFS.DOMAIN)){
			getProperty(ci, s).addDomain(getClass(ci, o));
		}else if(p.equals(RDFS.RANGE)){
			getProperty(ci, s).addRange(getClass(ci, o));
		}else if(p.equals(RDF.TYPE)){
			if(o.equals(OWL.TRANSITIVEPROPERTY))
				getProperty(ci, s).flagTransitive();
			else if(o.equals(OWL.SYMMETRICPROPERTY))
				getProperty(ci, s).flagSymmetric();
			else if(o.equals(OWL.FUNCTIONALPROPERTY))
				getProperty(ci, s).flagFunctional();
			else if(o.equals(OWL.INVERSEFUNCTIONALPROPERTY))
				getProperty(ci, s).flagInverseFunctional();
		}else if(p.equals(OWL.SOMEVALUESFROM) || p.equals(OWL.ALLVALUESFROM) || p.equals(OWL.HASVALUE)
				|| p.equals(OWL.CARDINALITY) || p.equals(OWL.MAXCARDINALITY) || p.equals(OWL.MINCARDINALITY)){
			Node[] onp = getOnProperty(s, bySubject);
			if(onp == null)
				return;
			boolean onpnao = !onp[1].equals(OWL.ONPROPERTY);
			Class r = getClass(ci, s);
			Property op = getProperty(ci, onp[2]);
			if(p.equals(OWL.SOMEVALUESFROM)){
				XValuesFrom x = new XValuesFrom(r, op, getClass(ci, o));
				if(!nao)
					x.getOnClass().addInSomeValuesFrom(x);
				if(!onpnao)
					op.addSomeValuesFrom(x);
			}else if(p.equals(OWL.ALLVALUESFROM)){
				XValuesFrom x = new XValuesFrom(r, op, getClass(ci, o));
				r.addAllValuesFrom(x);
				if(!onpnao)
					op.addAllValuesFrom(x);
			}else if(p.equals(OWL.HASVALUE)){
				HasValue hv = new HasValue(r, op, o);
				r.addHasValue(hv);
				if(!onpnao)
					op.addHasValue(hv);
			}else{
				int n;
				try{
					n = Integer.parseInt(((Literal)o).getData().trim());
				}catch(RuntimeException e){
					return;
				}
				Cardinality c = new Cardinality(r, op, p.equals(OWL.MAXCARDINALITY) ? n : -1,
						p.equals(OWL.MINCARDINALITY) ? n : -1, p.equals(OWL.CARDINALITY) ? n : -1);
				r.addCardinality(c);
				if(!onpnao)
					op.addCardinality(c);
			}
		}else if(p.equals(OWL.UNIONOF) || p.equals(OWL.INTERSECTIONOF)){
			List l = getList(o, bySubject);
			if(!l.isValid())
				return;
			Class c = getClass(ci, s);
			Set<Class> set = new Set<Class>(c, o);
			for(Node m:l.getNodeValues())
				set.addElement(getClass(ci, m));
			if(p.equals(OWL.INTERSECTIONOF))
				c.addIntersection(set);
			for(List.AuthorisedNode an:l.getValues()){
				if(!an.isAuthorised())
					continue;
				if(p.equals(OWL.UNIONOF))
					getClass(ci, an.getNode()).addInUnion(set);
				else
					getClass(ci, an.getNode()).addInIntersection(set);
			}
		}else if(p.equals(OWL.ONEOF)){
			List l = getList(o, bySubject);
			if(!l.isValid())
				return;
			for(Node m:l.getNodeValues()){
				Individual i = ci._individuals.get(m);
				if(i == null){
					i = new Individual(m);
					ci._individuals.put(m, i);
				}
				i.addIsOneOf(getClass(ci, s));
			}
		}
	}
	
	/**
	 * @return the owl:onProperty (or owl:onProperty_nao) statement of the restriction, or null
	 */
	private static Node[] getOnProperty(Node r, HashMap<Node,ArrayList<Node[]>> bySubject){
		ArrayList<Node[]> stmts = bySubject.get(r);
		if(stmts != null)
			for(Node[] na:stmts)
				if(na[1].equals(OWL.ONPROPERTY) || na[1].equals(Reasoner.OWL_ONPROPERTY_NA_OBJ))
					return na;
		return null;
	}
	
	/**
	 * Follows rdf:first/rdf:rest from head. The tail node is rdf:nil for a complete list, or the
	 * node where the chain breaks or loops.
	 */
	private static List getList(Node head, HashMap<Node,ArrayList<Node[]>> bySubject){
		List l = new List(head);
		HashSet<Node> seen = new HashSet<Node>();
		Node n = head;
		while(seen.add(n) && !n.equals(RDF.NIL)){
			ArrayList<Node[]> stmts = bySubject.get(n);
			Node first = null, rest = null;
			boolean auth = true;
			if(stmts != null)
				for(Node[] na:stmts){
					if(na[1].equals(RDF.FIRST) || na[1].equals(Reasoner.RDF_FIRST_NA_OBJ)){
						first = na[2];
						auth = na[1].equals(RDF.FIRST);
					}else if(na[1].equals(RDF.REST))
						rest = na[2];
				}
			if(first == null || rest == null)
				break;
			l.addValue(first, auth);
			n = rest;
		}
		l.setTailNode(n);
		return l;
	}
	
	private static Class getClass(ConceptIndex ci, Node n){
		Class c = ci._classes.get(n);
		if(c == null){
			c = new Class(n);
			ci._classes.put(n, c);
		}
		return c;
	}
	
	private static Property getProperty(ConceptIndex ci, Node n){
		Property p = ci._properties.get(n);
		if(p == null){
			p = new Property(n);
			ci._properties.put(n, p);
		}
		return p;
	}
}
