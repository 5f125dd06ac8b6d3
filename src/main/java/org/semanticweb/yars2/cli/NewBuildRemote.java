/*
 * Builds a distributed quad index from a stream of input statements. Commons CLI parses the
 * options, and a parse failure or -h prints the help and returns. The input iterator is then
 * chosen, the index order and local server number are resolved, and the server list is loaded from
 * file. Finally a RemoteIndexBuilder consumes the whole iterator in buildRemoteIndex.
 */
package org.semanticweb.yars2.cli;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.rmi.index.RemoteIndexBuilder;

public class NewBuildRemote {
	public static void main(String[] args) throws Exception {
		// The value "-", like leaving -i out, makes the tool read from standard input.
		Option inputO = new Option("i", "name of nq file to read, - for stdin");
		inputO.setArgs(1);
		
		Option infO = new Option("if", "input format [nx, nxz]");
		infO.setArgs(1);
		
		Option thisO = new Option("t", "local server number (matching " +
				"position in servers file starting at 0)");
		thisO.setArgs(1);
		
		Option outputO = new Option("o", "index directory, may contain a % " +
				"delimiter which will be replaced by server index ");
		outputO.setArgs(1);	
		// Because -o and -s are required, the parse fails without them, so the help text is
		// printed and nothing is built.
		outputO.setRequired(true);
		
		Option serversO = new Option("s", "servers.dat file");
		serversO.setArgs(1);
		serversO.setRequired(true);
		
		Option orderO = new Option("io", "input order");
		orderO.setArgs(1);
		
		Option helpO = new Option("h", "print help");
		
		Options options = new Options();
		options.addOption(inputO);
		options.addOption(infO);
		options.addOption(thisO);
		options.addOption(outputO);
		options.addOption(serversO);
		options.addOption(orderO);
		options.addOption(helpO);
		
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		
		// Since the required options are checked during parsing, -h alone fails in parse and
		// prints help through the catch branch instead.
		if(cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		
		Iterator<Node[]> it=null;
		// A value of "-" means stdin as NX text, and -if is ignored in that case. A file with -if
		// nxz (any case) is read as a node block index through QuadStringScanIterator. Any other
		// file is parsed as NX text.
		if(cmd.hasOption("i")){
			if(cmd.getOptionValue("i").equals("-")){
				try {
					it= new NxParser(System.in);
				} catch (org.semanticweb.yars.nx.parser.ParseException e) {
					throw e;
				}
			}else if(cmd.hasOption("if") && cmd.getOptionValue("if").toLowerCase().equals("nxz")){
				NodeBlockInputStream nbis = new NodeBlockInputStream(cmd.getOptionValue("i"));
				it = new QuadStringScanIterator(nbis);
			}else{
				try {
					it= new NxParser(new FileInputStream(cmd.getOptionValue("i")));
				} catch (org.semanticweb.yars.nx.parser.ParseException e) {
					throw e;
				}
			}			
		}else{
			try {
				it= new NxParser(System.in);
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				throw e;
			}
		}
		
		String servers = cmd.getOptionValue("s");
		String indexpath = cmd.getOptionValue("o");
		// Without -io the first order in Yars2.QUAD_INDEX_ORDER is used, and otherwise
		// Element.fromString parses the given string.
		IndexPatternMatcher.Element[] order = Yars2.QUAD_INDEX_ORDER[0];
		if(cmd.hasOption("io"))
			order = IndexPatternMatcher.Element.fromString(cmd.getOptionValue("io"));
		// Stays -1 when -t is absent and is handed to RemoteIndexBuilder unchanged.
		int thisServer = -1;
		if(cmd.hasOption("t"))
			thisServer=Integer.parseInt(cmd.getOptionValue("t"));
		
		Servers servs = new Servers(new File(servers), false);
		RemoteIndexBuilder rib = new RemoteIndexBuilder(servs, thisServer);
		
		// The path may hold the % delimiter described in the -o help, and the iterator is consumed
		// here.
		rib.buildRemoteIndex(it, indexpath, order);
	}
}
