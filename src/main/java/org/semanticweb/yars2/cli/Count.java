/*
 * Counts how many values at one element position of a NodeBlock file are new and how many repeat.
 * Each statement's element at index -n is reduced to its hashCode and added to a set. A successful
 * add counts as unique, otherwise as duplicate. Only hash codes are kept, so memory grows with the
 * number of distinct hashes, and two different nodes with equal hash codes count as one.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;

public class Count {
	public static void main(String[] args)throws IOException, ParseException, ClassNotFoundException{
		Option inputo = new Option("i", "name of file to read");
		inputo.setArgs(1);
		inputo.setRequired(true);

		Option helpo = new Option("h", "print help");
		
		Option no = new Option("n", "element to count");
		no.setArgs(1);
		no.setRequired(true);
		
		Options options = new Options();
		options.addOption(inputo);
		options.addOption(helpo);
		options.addOption(no);
		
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
		
		Iterator<Node[]> in = new QuadStringScanIterator(new NodeBlockInputStream(cmd.getOptionValue("i")));

		// n is an index into each statement, for example 0 for the first element. A value outside
		// the statement length fails on the first read.
		int n=Integer.parseInt(cmd.getOptionValue("n"));
		
		HashSet<Integer> unique=new HashSet<Integer>();
		
		int uni=0;
		int dup=0;
		int count=0;
		
		while(in.hasNext()){
			boolean u=unique.add(in.next()[n].hashCode());
			count++;
			// The progress line is printed before the current statement is added to uni or dup, so
			// its counts lag by one.
			if(count%10000000==0)
				System.err.println("Done "+count+" unique "+uni+" duplicate "+dup);
			if(u)
				uni++;
			else
				dup++;
		}
		
		System.out.println("Unique "+uni);
		System.out.println("Duplicate "+dup);
	}
}
