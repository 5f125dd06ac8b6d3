/*
 * Merge-joins two statement streams, read as Nx text or as NodeBlock files, on a chosen element of
 * each, and prints the joined statements as N3 to standard output. Both streams must be sorted
 * ascending on their join element, because join only ever moves forward past smaller keys. For
 * each key present on both sides, elements 1 to 3 of the right statements are gathered once. With
 * -p, a right statement is kept only when its element 1 is one of the given resources. Every left
 * statement with that key is then printed joined to each gathered entry.
 */
package org.semanticweb.yars2.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

public class CreateJoinIndex {

	public static void main(String[] args)throws IOException, ParseException {
		Option leftO = new Option("l", "left join iterator");
		leftO.setArgs(1);
		leftO.setRequired(true);
		
		Option formatO= new Option("f", "format - nx (default) or nxz");
		formatO.setArgs(1);

		// -le and -re default to element 0 when absent.
		Option leftElemO = new Option("le", "left join element (0-3)");
		leftElemO.setArgs(1);
		
		Option rightO = new Option("r", "right join iterator");
		rightO.setArgs(1);
		rightO.setRequired(true);

		Option predRightO = new Option("p", "filter predicates for right iterator");
		predRightO.setArgs(Option.UNLIMITED_VALUES);
		
		
		Option rightElemO = new Option("re", "right join element (0-3)");
		rightElemO.setArgs(1);
		
		Option outputO=new Option("o", "output file");
		outputO.setArgs(1);
		
		Option helpO = new Option("h", "print help");
		
		Options options = new Options();
		options.addOption(leftO);
		options.addOption(rightO);
		options.addOption(leftElemO);
		options.addOption(rightElemO);
		options.addOption(predRightO);
		options.addOption(formatO);
		options.addOption(outputO);
		options.addOption(helpO);

		
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
		    // parse the command line arguments
		    cmd = parser.parse( options, args );
		}catch( org.apache.commons.cli.ParseException exp ) {
		    // oops, something went wrong
		    System.err.println("***ERROR: "+exp.getClass()+": "+exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options );
		    return;
		}
		
		if(cmd.hasOption("h")){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options );
		    return;
		}
		
		int left=0;
		int right=0;
		
		if(cmd.hasOption("le")){
			left=Integer.parseInt(cmd.getOptionValue("le"));
		}
		if(cmd.hasOption("re")){
			right=Integer.parseInt(cmd.getOptionValue("re"));
		}
		
		Iterator<Node[]> leftIt = null;
		Iterator<Node[]> rightIt = null;
		
		boolean nx=true;
		// Any -f value other than nxz leaves nx text as the format, including an invalid value
		// after its message is printed.
		if(cmd.hasOption("f")){
			if(cmd.getOptionValue("f").equals("nxz"))
				nx=false;
			else if(!cmd.getOptionValue("f").equals("nx"))
				System.out.println("either nx or nxz");
		}

		Set<Resource> predRight=null;
		// Each -p value is parsed as an N3 resource. Without -p, predRight stays null and no
		// filter applies.
		if(cmd.hasOption("p")){
			predRight=new HashSet<Resource>();
			String[] vals=cmd.getOptionValues("p");
			for(String s:vals){
				Resource r=NxParser.parseResource(s);
				predRight.add(r);
			}
		}
		
		if(nx){
			leftIt = new NxParser(new FileInputStream(cmd.getOptionValue("l")));
			rightIt = new NxParser(new FileInputStream(cmd.getOptionValue("r")));
		}else{
			NodeBlockInputStream nbspocl;
			nbspocl = new NodeBlockInputStream(cmd.getOptionValue("l"));
			NodeBlockInputStream nbspocr;
			nbspocr = new NodeBlockInputStream(cmd.getOptionValue("r"));
			leftIt=new QuadStringScanIterator(nbspocl);
			rightIt=new QuadStringScanIterator(nbspocr);
		}
		
		join(leftIt, left, rightIt, right, predRight);
	}
	
    /**
     * Both iterators must be sorted by compareTo on their join element. Each right statement needs
     * at least four elements, because elements 1 to 3 are copied. If either side is empty, nothing
     * is printed.
     */
    public static void join(Iterator<Node[]> leftIt, int leftElem, Iterator<Node[]> rightIt, int rightElem, Set<Resource> pred){
        if(!leftIt.hasNext()||!rightIt.hasNext())
            return;
        Node[] l = leftIt.next();
        Node[] r = rightIt.next();

        boolean stop = false;
        long lread=0;
        long checkpoint=10000;

        // stop is set when either side had nothing left at the top of a round, which makes that
        // round the last. If the keys still differ in that round, the join ends.
        while (!stop) {
            if (!leftIt.hasNext()||!rightIt.hasNext())
                stop = true;
            
            // Whichever current key is smaller is advanced until it reaches or passes the other.
            // For example, with left keys a,c and right key c, left skips a.
            while (leftIt.hasNext()&&l[leftElem].compareTo(r[rightElem]) < 0) {
                l = leftIt.next();
                
                lread++;
                if(lread%checkpoint==0)
                    System.err.print(".");
            }
            while (rightIt.hasNext()&&r[rightElem].compareTo(l[leftElem]) < 0) {
                r = rightIt.next();
            }
            if (l[leftElem].equals(r[rightElem])) {
                // The TreeSet with NodeComparator.NC drops right triples that compare equal, so
                // duplicates in the right input print once per left statement.
                Set<Node[]> rbuf = new TreeSet<Node[]>(NodeComparator.NC);
                if(pred==null)
                    rbuf.add(new Node[]{r[1],r[2],r[3]});
                else{
                    if(pred.contains(r[1]))
                        rbuf.add(new Node[]{r[1],r[2],r[3]});
                }
                Node[] nl = null;
                Node[] nr=null;
                
                //collect the right statements sharing the current join key
                while(rightIt.hasNext()){
                    // The loop leaves nr at the first right statement past the key, or at the last
                    // matching one if the stream ended, or null if nothing followed.
                    nr=rightIt.next();
                    if(nr[rightElem].equals(l[leftElem])){
                        if(pred==null)
                            rbuf.add(new Node[]{nr[1],nr[2],nr[3]});
                        else{
                            if(pred.contains(nr[1]))
                                rbuf.add(new Node[]{nr[1],nr[2],nr[3]});
                        }
                    } else{
                        break;
                    }
                }
                join(l, rbuf);
                // Every following left statement with the same key reuses rbuf. nl ends on the
                // first left statement with a different key.
                while(leftIt.hasNext()){
                    nl=leftIt.next();
                    lread++;
                    if(lread%checkpoint==0)
                        System.err.print(".");
    
                    if(nl[leftElem].equals(r[rightElem]))
                        join(nl, rbuf);
                    else
                        break;
                }
                
                // A side with no statement read past the matched key has ended the join.
                if(nl==null || nr==null || nl[leftElem].equals(r[rightElem]) || nr[rightElem].equals(r[rightElem]))
                    return;
                //jump to next pages
                l=nl;
                r=nr;
                rbuf=null;
            }
        }
    }
    
    /**
     * REORDER swaps the first two and last two positions of a four-element left statement, giving
     * l2 l3 l0 l1, and leaves the three right elements in places 4 to 6. The permutation is its
     * own inverse, so its direction does not change the result.
     */
    final static int[] REORDER=new int[]{2,3,0,1,4,5,6};
    private static void join(Node[] l, Set<Node[]> rs) {
        for(Node[] r:rs){
            // Each joined row has l.length + 3 nodes, which is seven for a quad on the left and
            // matches the length of REORDER.
            print(Reorder.reorder(concat(l,r), REORDER));
        }
    }
    private static void print(Node[] nx){
        System.out.println(Nodes.toN3(nx));
    }

    private static Node[] concat(Node[] s, Node[] r) {
        Node[] result = new Node[s.length + r.length];
        System.arraycopy(s, 0, result, 0, s.length);
        System.arraycopy(r, 0, result, s.length, r.length);
        return result;
    }
}
