/*
 * Reads node tuples, passes them through an AuthorityIterator that is also given System.out, and
 * writes every tuple that iterator yields to the node block file named by `-o`. Without `-i` it
 * reads NX from stdin; a file is parsed as NX only for `-if nx` and otherwise read as a node block
 * file.
 */
package org.semanticweb.yars2.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.reasoning.model.AuthorityIterator;

public class CheckTBoxAuthority {
	public static void main(String[] args) throws IOException, ParseException, ClassNotFoundException {
		Option inputo = new Option("i",
				"name of file to read, if not specified use stdin (nx only)");
		inputo.setArgs(1);
		inputo.setRequired(false);

		Option inputfo = new Option("if", "input format, select from nx or nqx: nqx default for file, nx default for stdin");
		inputfo.setArgs(1);
		inputfo.setRequired(false);
		
		Option helpo = new Option("h", "print help");
		
		Option onto = new Option("o", "output file");
		onto.setArgs(1);
		onto.setRequired(true);
		
		Options options = new Options();
		options.addOption(inputo);
		options.addOption(inputfo);
		options.addOption(helpo);
		options.addOption(onto);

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
		
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}

		Iterator<Node[]> in;
		// `-if` is ignored for stdin. For a file, the match on "nx" is exact and case-sensitive,
		// so any other value, or none, falls through to the block reader.
		if (!cmd.hasOption("i"))
			in = new NxParser(System.in);
		else if (cmd.hasOption("if") && cmd.getOptionValue("if").equals("nx"))
			in = new NxParser(new FileInputStream(cmd.getOptionValue("i")));
		else
			in = new QuadStringScanIterator(new NodeBlockInputStream(cmd.getOptionValue("i")));
		in = new AuthorityIterator(in,System.out);
		// Created only after the input is set up, so a bad input path fails before the output file
		// is opened.
		NodeBlockOutputStream nbos = new NodeBlockOutputStream(cmd.getOptionValue("o"));
		while(in.hasNext())
			nbos.write(in.next());
		// Closing writes out whatever is still buffered in the stream. If an exception escapes the
		// loop, this is not reached.
		nbos.close();
	}
}
