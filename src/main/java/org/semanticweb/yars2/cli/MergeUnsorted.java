/*
 * Concatenates several quad block files into one output file. Each input named after -i is scanned
 * in the order given, and every quad it holds is written straight to the single output named by
 * -o. Nothing is sorted or deduplicated. Progress and the final total go to standard error.
 */
package org.semanticweb.yars2.cli;

import java.io.IOException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;

public class MergeUnsorted {

	public static void main(String[] args) throws IOException, ParseException, ClassNotFoundException {
		Option inputo = new Option("i", "name of input files in sequence of merge");
		// Integer.MAX_VALUE lets -i take any number of file names; getOptionValues later returns
		// them in the order given, which fixes the merge order.
		inputo.setArgs(Integer.MAX_VALUE);
		inputo.setRequired(true);
		Option outputo=new Option("o","name of output file");
		outputo.setArgs(1);
		outputo.setRequired(true);
		Option helpo=new Option("h","print help");
		
		Options options= new Options();
		options.addOption(inputo);
		options.addOption(outputo);
		options.addOption(helpo);
		
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (org.apache.commons.cli.ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		// Because -i and -o are required, -h given alone makes parsing fail and reaches the help
		// text through the catch above. This branch only runs when both required options are
		// present.
		if( cmd.hasOption("h") ) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("parameters:", options);
            return;
		}
		
		String[] input=cmd.getOptionValues("i");
		String output=cmd.getOptionValue("o");
		
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(output);
		// s counts quads across all inputs, so the progress line every 10,000,000 quads and the
		// final total cover the whole run.
		int s=0;
		for(String i : input){
			NodeBlockInputStream nbis = new NodeBlockInputStream(i);
			QuadStringScanIterator qssi = new QuadStringScanIterator(nbis);		
			System.err.println("Merging " + i);
			while(qssi.hasNext()){
				s++;
				if(s%10000000==0){
					System.err.println("Done " + s);
				}
				nbos.write(qssi.next());
			}	
			// Each input is closed once it is drained. The output stays open across all inputs and
			// is closed once at the end.
			nbis.close();
		}
		nbos.close();
		System.err.println("Wrote " + s + " statements");
		
	}

}
