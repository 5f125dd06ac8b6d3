/*
 * Counts how often each node occurs as a subject or as a non-literal object in a sorted quad
 * index, and writes the counts. main loads a SameAsList from the list file, then getCount scans
 * the index, increments the list's counts and prints them. The list must be loaded before the
 * scan, because both methods share the static list.
 */
package org.semanticweb.yars2.cli;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.reasoning.objcon.SameAsList;

public class OCGetCounts {
	
	private static SameAsList sal;
	private static boolean spoc = false;

	public static void main(String[] args) throws FileNotFoundException, ParseException, IOException {
		if(args.length != 3 && args.length != 4){
			System.out.println("usage java OCGetCounts inpocs.idx sameas.list outcount.dat");
			System.out.println("or java OCGetCounts inspoc.idx sameas.list outcount.dat -s ");
			System.exit(0);
		}
		
		// Any fourth argument other than -s leaves the default POCS column layout.
		if(args.length == 4 && args[3].equals("-s")) spoc=true;
		
		NodeBlockInputStream nbis = new NodeBlockInputStream(args[0]);		
		PrintWriter pw = new PrintWriter(new FileWriter(args[2]));
		BufferedReader br = new BufferedReader(new FileReader(args[1]));
		
		sal = new SameAsList();
		
		sal.load(br);
		
		br.close();
		
		getCount(nbis, pw);
		
		nbis.close();
		pw.close();
	}

	private static void getCount(NodeBlockInputStream nbis, PrintWriter pw) 
	throws IOException{
		System.err.println("Getting counts of entries");
		Iterator<Node[]> qsi = new QuadStringScanIterator(nbis);

		Node object=null;
		Node subject=null;
		// Column positions depend on the index order. In SPOC the subject is 0 and the object 2.
		// Otherwise the quad is p,o,c,s, so the object is 1 and the subject 3.
		int sub,obj;
		if(spoc) {
			sub=0; obj=2;
		}
		else {
			obj=1; sub=3;
		}		
		int c=0;
		while(qsi.hasNext()){
			c++;
			// Prints progress every million rows, e.g. "Done 2000000".
			if(c%1000000==0)System.err.println("Done "+c);
			Node[] line = qsi.next();
			subject=line[sub];
			sal.incrementCount(subject);
			object=line[obj];
			// only relevant if object is a resource
			if(!(object instanceof Literal))
				sal.incrementCount(object);
		}
		
		// Counts are only written after the whole index has been scanned.
		sal.printCount(pw);
	}
}
