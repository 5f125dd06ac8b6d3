/*
 * Times nothing itself, but runs a SimpleReasoner once for each class and each property. It loads
 * a serialised concept index (-i) and reads class and property URIs one per line from the -c and
 * -p files, trimming lines and skipping blank ones. Each class becomes a test triple typing a
 * blank node, and each property becomes a triple linking two blank nodes. Every inference runs
 * with all rules enabled, and its output goes to classN.txt or propN.txt in the working directory.
 */
package org.semanticweb.yars2.cli;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.reasoning.engine.ji.join.MRUDistinct;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.webapp.SimpleReasoner;

public class ReasoningBench {

	public static void main(String[] args) throws IOException, ParseException, ClassNotFoundException{
		// create the command line parser
		// create the Options
		Option input = new Option("i", "name of serialised concept index");
		input.setArgs(1);
		// All three options are required, so leaving one out raises the parse error handled below
		// and prints help.
		input.setRequired(true);
		
		Option inputc = new Option("c", "name of classes file");
		inputc.setArgs(1);
		inputc.setRequired(true);
		
		Option inputp = new Option("p", "name of property file");
		inputp.setArgs(1);
		inputp.setRequired(true);
		
		Options options = new Options();
		options.addOption(input);
		options.addOption(inputc);
		options.addOption(inputp);
		
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		// parse the command line arguments
		try {
			cmd = parser.parse(options, args);
		} catch (org.apache.commons.cli.ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": "
					+ e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		
		ConceptIndex ci = ConceptIndex.deserialise(cmd.getOptionValue("i"));
		
		ArrayList<String> classes = new ArrayList<String>();
		ArrayList<String> props = new ArrayList<String>();
		
		BufferedReader br=new BufferedReader(new FileReader(cmd.getOptionValue("c")));
		String line;
		while((line = br.readLine())!=null){
			line = line.trim();
			if(!line.equals(""))
				classes.add(line);
		}
		
		br=new BufferedReader(new FileReader(cmd.getOptionValue("p")));
		while((line = br.readLine())!=null){
			line = line.trim();
			if(!line.equals(""))
				props.add(line);
		}
		
		SimpleReasoner sr = new SimpleReasoner(ci);
		
		// Every one of the SimpleReasoner.RULES flags is set to true, so each run uses every rule.
		boolean[] run = new boolean[SimpleReasoner.RULES];
		for(int i=0; i< run.length;i++){
		    run[i]= true;
		}
		
		// The counter starts at 0 and is incremented before use, so output files are numbered from
		// 1: class1.txt, class2.txt and so on.
		int i = 0;
		for(String c:classes){
		    i++;
		    Node[] type = {new BNode("test"),RDF.TYPE,new Resource(c)};
		    
		    PrintWriter pw = new PrintWriter(new FileWriter("class"+i+".txt"));
		    // Each inference gets a fresh MRUDistinct, so no state carries over between classes.
		    sr.performInference(run, false,type,new MRUDistinct(),pw);
		    pw.close();
		}
		
		// The counter is reset so that property output also starts at prop1.txt.
		i = 0;
		for(String p:props){
		    i++;
		    // The property is tested as the predicate between blank subject and object nodes.
		    Node[] type = {new BNode("tests"),new Resource(p),new BNode("testo")};
		    
		    PrintWriter pw = new PrintWriter(new FileWriter("prop"+i+".txt"));
		    sr.performInference(run, false,type,new MRUDistinct(),pw);
		    pw.close();
		}
	}
	
}
