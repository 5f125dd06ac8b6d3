/*
 * Copies every statement of a block index file to a new block file and adds one skos:prefLabel
 * statement per subject. The added label is the longest literal found on that subject's foaf:name,
 * dc:title, rdfs:label or vcard Region/Country statements. Subjects are detected by a change in
 * the first node, so one label per subject only holds when the input lists each subject's
 * statements together. The output header is copied from the input but marked unsorted.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class PickPreferredLabels {

	private static final Resource[] LABELS = {
		new Resource("http://xmlns.com/foaf/0.1/name"),
		new Resource("http://purl.org/dc/elements/1.1/title"),
		new Resource("http://www.w3.org/2000/01/rdf-schema#label"),
		new Resource("http://www.w3.org/2001/vcard-rdf/3.0#Region"),
		new Resource("http://www.w3.org/2001/vcard-rdf/3.0#Country")};
	
	/**
	 * This is declared after LABELS, so the array is already set when getLabelTS runs during
	 * static initialisation; the set is used for a membership test on each statement's predicate.
	 */
	private static final TreeSet<Resource> LABEL_TS = getLabelTS();
	
	private static final Resource SKOS_PREFERREDLABEL = new Resource("http://www.w3.org/2004/02/skos/core#prefLabel");
	
	/**
	 * Every added prefLabel statement uses this as its fourth node.
	 */
	private static final Resource CONTEXT = new Resource("http://sw.deri.org/2006/07/yars2/");
	
	public PickPreferredLabels(){
		 
	}
	
	public static void main(String[] args) throws IOException{
		// A wrong argument count prints usage and exits with status 0.
		if(args.length!=2){
			System.err.println("java PickPreferredLabels in.idx out.nqx");
			System.exit(0);
		}
		
		NodeBlockInputStream nbis = new NodeBlockInputStream(args[0]);
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(args[1]);
		
		pickPreferredLabels(nbis,nbos);
		
		nbis.close();
		nbos.close();
	}
	
	private static TreeSet<Resource> getLabelTS(){
		TreeSet<Resource> ts = new TreeSet<Resource>();
		for(Resource r:LABELS){
			ts.add(r);
		}
		return ts;
	}
	
	private static void pickPreferredLabels(NodeBlockInputStream nbis, NodeBlockOutputStream nbos) throws IOException{
		System.err.println("Starting preferred label pick.");
		
		initHeader(nbis, nbos);
		
		QuadStringScanIterator in = new QuadStringScanIterator(nbis);
		
		Node old = null;
		
		TreeSet<Literal> lits = new TreeSet<Literal>();
		// One array is reused for every label: positions 1 and 3 are fixed, and the subject and
		// literal are filled in per group.
		Node[] preflabel = new Node[4];
		
		preflabel[1] = SKOS_PREFERREDLABEL;
		preflabel[3] = CONTEXT;
		
		while(in.hasNext()){
			Node[] line = in.next();
			
			// A new subject flushes the previous one's label if it collected any literals. The
			// current subject is recorded even when no label was written.
			if(old!=null && !old.equals(line[0])){
				if(lits.size()>0){
					preflabel[0] = old;
					preflabel[2] = pickPreferredLabel(lits);
					
					nbos.write(preflabel);
					
					//clear literals
					lits = new TreeSet<Literal>();
				}
				old = line[0];
			}
			else if(old==null){
				old = line[0];
			}
			// The input statement is written after any flushed label, so each prefLabel comes just
			// before the next subject's first statement.
			nbos.write(line);
						
			// Only Literal objects of the listed label predicates are collected; the TreeSet drops
			// equal literals.
			if(LABEL_TS.contains(line[1]) && line[2] instanceof Literal){
				lits.add((Literal)line[2]);
			}
		}
		
		// The last subject has no following subject to trigger a flush, so it is handled here;
		// empty input adds nothing.
		if(lits.size()>0){
			preflabel[0] = old;
			preflabel[2] = pickPreferredLabel(lits);
			
			nbos.write(preflabel);
			//clear literals
			lits = new TreeSet<Literal>();
		}
	}
	
	public static void initHeader(NodeBlockInputStream nbis, NodeBlockOutputStream nbos){
		nbos.setCleaned(nbis.isCleaned());
		nbos.setConsolidated(nbis.isConsolidated());
		nbos.setHashedBy(nbis.getHashedBy());
		nbos.setOneOf(nbis.getOneOf());
		nbos.setRanked(nbis.isRanked());
		nbos.setReasoned(nbis.isReasoned());
		// The output is always marked unsorted, whatever the input header says.
		nbos.setSorted(false);
		nbos.setTotalStatementCount(nbis.getTotalStatementCount());
		nbos.setOrder(nbis.getOrder());
		nbos.setComment("PICKED LABELS - "+nbis.getComment());
	}
	
	private static Literal pickPreferredLabel(TreeSet<Literal> lits){
		Literal old = null;
		
		for(Literal l: lits){
			// The strict comparison of toString lengths keeps the first-seen literal on ties,
			// following the TreeSet's ordering.
			if(old == null || old.toString().length()<l.toString().length()){
				old = l;
			}
		}
		
		return old;
	}
	
}
