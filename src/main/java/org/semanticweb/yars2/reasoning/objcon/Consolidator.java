package org.semanticweb.yars2.reasoning.objcon;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.sort.Sorter;

/**
 * Class that can consolidate all objects onto one identifier. It will
 * repeatedly pass over dataset checking inverse functional properties until it
 * does not have anymore object consolidation to perform.
 */
public class Consolidator {

	private SameAsList _sal = new SameAsList();
	
	private HashSet<Resource> _ifps;

	public static Resource RDFTYPE = new Resource(
			"http://www.w3.org/1999/02/22-rdf-syntax-ns#type");

	public static Resource OWLIFP = new Resource(
	"http://www.w3.org/2002/07/owl#InverseFunctionalProperty");

	/**
	 * Collects the inverse functional properties of the data source, then
	 * runs consolidation passes (each followed by a re-sort) until a pass
	 * finds no new duplicates. The final data is copied to the destination.
	 */
	public void consolidate(NodeBlockInputStream nbis, NodeBlockOutputStream nbos) throws IOException, ParseException, ClassNotFoundException {

		boolean done = false;
		int i = 0;
		
		_ifps = getIFPs(nbis); 
		
		// Each pass writes OBJ_CON<i>.nqx and sorts it into OBJ_CON<i>.idx, which becomes the next
		// pass's input. Sorting is required because findEquivalents only groups matches that sit
		// on adjacent lines.
		while (!done) {
			i++;
			System.out.println("Doing consolidation pass #" + i);

			String batchName = "OBJ_CON"+i;
			
			NodeBlockOutputStream batch = new NodeBlockOutputStream(batchName+".nqx");

			done = this.consolidationPass(nbis, batch);

			// The input was consumed by the pass, so it is reopened by name before the final copy.
			// The .nqx batch opened for this last pass receives no data.
			if (done) {
				nbis.close();
				nbis = new NodeBlockInputStream(nbis.toString());
				copy(nbis, nbos);
				System.out.println("Object Consolidation done.");
				if (i == 1)
					System.out
							.println("No object consolidation found to be required.");
				return;
			}

			batch.close();
			nbis = new NodeBlockInputStream(batch.toString());

			batch = new NodeBlockOutputStream(batchName+".idx");

			Sorter.sort(".", nbis,  batch);

			nbis.close();
			batch.close();

			nbis = new NodeBlockInputStream(batch.toString());

		}
	}

	
	
	/**
	 * Consolidator over one pass. Writes the consolidated nodes to the output stream.
	 * @param nbis
	 *            sorted input nodes
	 * @param nbos
	 *            output location
	 * @return If the node list is done i.e. consolidation found no new
	 *         duplicates
	 * @throws IOException
	 *             When failed to read or write files.
	 */
	public boolean consolidationPass(NodeBlockInputStream nbis, NodeBlockOutputStream nbos) throws IOException {
	
		System.out.println("Performing Object Consolidation pass on "+ nbis.toString());
		System.out.println("Outputing to "+nbos.toString());

		// Equivalences are rebuilt from scratch each pass. Earlier merges are already carried in
		// the rewritten data and its owl:sameAs quads.
		_sal = new SameAsList();
		
		boolean done = findEquivalents(nbis);
		
		if (done) {
			return done;
		}
		
		// Each scan consumes the stream, so it is reopened before counting and again before
		// output.
		nbis.close();
		nbis = new NodeBlockInputStream(nbis.toString());
		
		getCount(nbis);
		nbis.close();
		nbis = new NodeBlockInputStream(nbis.toString());

		output(nbis, nbos);
				
		return false;
	}

	
	/**
	 * Stored quads are laid out as predicate, object, context, subject. A property is taken from
	 * the subject of "p rdf:type owl:InverseFunctionalProperty". A blank-node subject there fails
	 * the Resource cast.
	 */
	protected HashSet<Resource> getIFPs(NodeBlockInputStream nbis) throws IOException, ClassNotFoundException {
		HashSet<Resource> ifps = new HashSet<Resource>();
		
		QuadStringScanIterator qsi = new QuadStringScanIterator(nbis);
		
		while (qsi.hasNext()) {
			Node[] n = qsi.next();
			if (n[0].equals(RDFTYPE) && n[1].equals(OWLIFP)) {
				ifps.add((Resource)n[3]);
			}
		}
		
		
		return ifps;
	}
	
	
	/**
	 * Groups subjects sharing the same value of an inverse functional property
	 * into the SameAsList. If any group has more than one member then a new
	 * object consolidation pass needs to be run.
	 * 
	 * @param nbis input stream of nodes
	 * @return if the nodes are done. 
	 * @throws IOException
	 *             When failed to read or write files.
	 */
	private boolean findEquivalents(NodeBlockInputStream nbis) throws IOException {
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);

		Resource predicate = null, oldPredicate = null;
		Node object = null, oldObject = null;

		TreeSet<Node> sameAs = null;

		boolean done = true;
		
		// Input is sorted by predicate, then object, so subjects sharing an IFP value arrive
		// consecutively. A group closes when the value or the property changes. Example: (mbox,
		// m1, s1), (mbox, m1, s2), (mbox, m2, s3) yields the group {s1, s2}.
		while(qsi.hasNext()) {
			Node[] line = qsi.next();
			if (line.length != 4) {
				continue;
			}

			oldPredicate = predicate;
			
			if (!(line[0] instanceof Resource)) 
				continue;
			
			predicate = (Resource) line[0];
			
			if (!_ifps.contains(predicate)) 
				continue;
			
			oldObject = object;
			object = line[1];
			
			// Only the first IFP line ever sees a null previous value. It opens the first group
			// without closing anything.
			if (oldObject == null) {
				sameAs = new TreeSet<Node>();
				sameAs.add(line[3]);
				continue;
			}

			if (oldObject.equals(object) && predicate.equals(oldPredicate)) {
				sameAs.add(line[3]);		
			} else {
				if (sameAs.size() > 1) {
					done = false;
					_sal.addSameAsList(sameAs);
				}
				sameAs = new TreeSet<Node>();
				sameAs.add(line[3]);
			}
		}

		// the last group is not closed by a following value
		if (sameAs != null && sameAs.size() > 1) {
			done = false;
			_sal.addSameAsList(sameAs);
		}
		
		return done;
	}
	
	/**
	 * Counts how often each grouped node appears as subject or as non-literal object.
	 * incrementCount ignores ungrouped nodes, and the counts decide each group's surviving node.
	 */
	private void getCount(NodeBlockInputStream nbis) throws IOException {
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);

		Node object = null , subject = null;

		while(qsi.hasNext()) {
			Node[] line = qsi.next();
		
			subject = line[3];
			_sal.incrementCount(subject);
			
			object = line[1];
			
			if (object instanceof Literal) {
				continue;
			}
			_sal.incrementCount(object);
		}
		_sal.pickNewConsoldiatedURIs();
	}
	
	private boolean output(NodeBlockInputStream nbis, NodeBlockOutputStream nbos) throws IOException {
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);

		Node[] line = new Node[4];
		
		Node object = null , subject = null;
		
		boolean done = true;
		
		while(qsi.hasNext()) {
			
			line = qsi.next();
	
		
			subject = line[3];
			// Subjects and non-literal objects are rewritten to their group's chosen node.
			// Literals are never rewritten.
			line[3] = _sal.getNewURI(subject);
			
			object = line[1];
			
			if (!(object instanceof Literal)) {
				line[1] = _sal.getNewURI(object);
				if (!(line[1].equals(object))) {
					if (_ifps.contains(line[0])) {
						done = false;
					}
				}
			}
		
			nbos.write(line);				
		}
		
		nbos.flush();
		
		Iterator<TreeSet<Node>> iter = _sal.iterator();
		TreeSet<Node> row;
		Node newSub, equiv;
		Iterator<Node> equivs;
		int i = 0;
		
		// The owl:sameAs quads are built in the same predicate, object, context, subject layout as
		// the data.
		line[0] = new Resource("http://www.w3.org/2002/07/owl#sameAs");
		line[1] = null;
		line[2] = new Resource("http://sw.deri.org/2006/10/objcon/");
		line[3] = null;
		
		while (iter.hasNext()) {
			row = iter.next();
			
			// The index i must advance for merged-away null rows too, so that it stays aligned
			// with the chosen-node array.
			if (row == null){
				i++;
				continue;
			}
			
			newSub = _sal.getNewUri(i);

			equivs = row.iterator();

			while (equivs.hasNext()) {
				equiv = equivs.next();
				// Each other member is linked to the chosen node in both directions. Example:
				// group {a, b, c} with b chosen writes four quads (a/b, b/a, c/b, b/c).
				if (!equiv.equals(newSub)) {
					line[1] = equiv;
					line[3] = newSub;
					nbos.write(line);
					line[1] = newSub;
					line[3] = equiv;
					nbos.write(line);
				}
			}
			i++;
		}
		nbos.flush();
		return done;
	}
	
	private void copy(NodeBlockInputStream nbis, NodeBlockOutputStream nbos) throws IOException {
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);

		while(qsi.hasNext()) {
			nbos.write(qsi.next());
		}
		nbos.flush();
	}
	
	/**
	 * Prints the four fields in stored order. Entries that do not hold exactly four nodes are
	 * skipped.
	 */
	public void copy(NodeBlockInputStream nbis, PrintWriter pw) throws IOException {
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);

		
		while (qsi.hasNext()) {
			Node[] quad = qsi.next();
			if (quad.length != 4) {
				continue;
			}
			pw.println(quad[0].toN3() + " " + quad[1].toN3() + " "
					+ quad[2].toN3() + " " + quad[3].toN3() + " .");
		}
		pw.flush();
	
	}
	
	/**
	 * Text form of the private output. It needs getCount to have run for the current list,
	 * otherwise the chosen-node lookups fail.
	 */
	public void output(NodeBlockInputStream nbis, PrintWriter pw) throws IOException {
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);		

		Node[] line = new Node[4];
		
		Node object = null , subject = null;
		
		while(qsi.hasNext()) {
			line = qsi.next();
		
			subject = line[3];
			line[3] = _sal.getNewURI(subject);
			
			object = line[1];
			
			if (!(object instanceof Literal)) {
				line[1] = _sal.getNewURI(object);
			}
		
			pw.println(line[0].toN3() + " " + line[1].toN3() + " "
					+ line[2].toN3() + " " + line[3].toN3() + " .");			
		}
		pw.flush();

		//dump new same as;
		Iterator<TreeSet<Node>> iter = _sal.iterator();
		TreeSet<Node> row;
		Node newSub, equiv;
		Iterator<Node> equivs;
		int i = 0;
		line[0] = new Resource("http://www.w3.org/2002/07/owl#sameAs");
		line[1] = null;
		line[2] = new Resource("http://sw.deri.org/2006/10/objcon/");
		line[3] = null;
		while (iter.hasNext()) {
			row = iter.next();

			if (row == null) {
				i++;
				continue;
			}

			newSub = _sal.getNewUri(i);

			equivs = row.iterator();

			while (equivs.hasNext()) {
				equiv = equivs.next();
				if (!equiv.equals(newSub)) {
					line[1] = equiv;
					line[3] = newSub;
					pw.println(line[0].toN3() + " " + line[1].toN3() + " "
							+ line[2].toN3() + " " + line[3].toN3() + " .");
					line[1] = newSub;
					line[3] = equiv;
					pw.println(line[0].toN3() + " " + line[1].toN3() + " "
							+ line[2].toN3() + " " + line[3].toN3() + " .");

				}
			}
			i++;
		}

		pw.flush();
	}
}
