/*
 * Prints, for each run of consecutive statements sharing the same first element, that element in
 * N3 followed by the run length as a quoted literal. Only adjacent statements are grouped, so
 * input sorted by its first element gives one line per distinct node. Otherwise a node can appear
 * on several lines.
 */
package org.semanticweb.yars2.cli;

import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NqParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

public class CountDegree{
	Hashtable<Node,Integer> _degree;
	
	public static void main(String[]args){
		if(args.length!=2)
			usage();
		
		try{
			boolean nqx=false;
			// Only -x selects an nqx block file. Any other first argument, such as -q, reads
			// N-Quads text.
			if(args[0].equals("-x")){
				nqx=true;
			}
			new CountDegree().count(args[1],nqx);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void usage(){
		System.err.println("usage: java CountDegree <-q|-x> <file[nq|nqx>");
		System.exit(-1);
	}
	
	public void count(String fname, boolean nqx)throws IOException, ParseException{
		Iterator<Node[]> it=null;
		NodeBlockInputStream nbis=null;
		if(!nqx){
			FileReader fr=new FileReader(fname);
			it=new NqParser(fr,false);
		}else{
			nbis=new NodeBlockInputStream(fname);
			it=new QuadStringScanIterator(nbis);
		}
			
		Node oldNode=null;
		int count=0;
		while(it.hasNext()){
			Node[] quad=it.next();
			// oldNode starts as the first subject, so the first statement opens a run instead of
			// closing an empty one.
			if(oldNode==null)
				oldNode=quad[0];
			
			if(oldNode.equals(quad[0])){
				count++;
			}else{
				System.out.println(oldNode.toN3()+" \""+count+"\" .");
				count=1;
				oldNode=quad[0];
			}
		}
		// The last run is printed after the loop, and an empty input prints nothing.
		if(oldNode!=null)
			System.out.println(oldNode.toN3()+" \""+count+"\" .");
		if(nbis!=null)
			nbis.close();
	}

}
