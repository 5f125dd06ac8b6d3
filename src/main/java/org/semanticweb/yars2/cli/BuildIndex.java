/*
 * Builds an on-disk quad index directory from a stream of node tuples. It picks an input iterator:
 * NX text from stdin or a file, or a node block file when `-if nxz` is given. Each tuple is
 * written to one unsorted .nqx file per entry of Yars2.QUAD_INDEX_FILES, permuted into that file's
 * element order. After those files are closed, each is sorted into its .idx file, sparse indexes
 * are created over the directory, and, unless `-k` is set, a keyword index is built under lucene/.
 * Each stage reads files the stage before it has closed, so the order of the stages matters.
 */
package org.semanticweb.yars2.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.index.keyword.KeywordIndexWriter;
import org.semanticweb.yars2.sort.Sorter;

public class BuildIndex {
	public static void main(String[] args) throws IOException {
		Option inputO = new Option("i",
				"name of nq file to read, - for stdin");
		inputO.setArgs(1);
		
		Option infO = new Option("if", "input format [nx, nxz]");
		infO.setArgs(1);
		
		Option outputO = new Option("o", "index directory");
		outputO.setArgs(1);
		outputO.setRequired(true);

		// Takes no value. Its presence alone skips the keyword index step at the end.
		Option keywordO = new Option("k", "omit keyword index");
		
		Option helpO = new Option("h", "print help");

		Options options = new Options();
		options.addOption(inputO);
		options.addOption(infO);
		options.addOption(keywordO);
		options.addOption(outputO);
		options.addOption(helpO);

		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			// A parse failure, including a missing required `-o`, prints the error and usage and
			// returns before anything on disk is touched.
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": "
					+ e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}

		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}

		String outDir = cmd.getOptionValue("o");

		File outputDir = new File(outDir);
		// Existing files are only warned about, not deleted; the new streams later replace those
		// with the same names.
		if (outputDir.isDirectory())
			System.err.println("Index files (if any) in " + outDir
					+ " will be overwritten!");
		// The absolute path gets a trailing slash so later file names can be appended directly.
		// mkdirs also creates missing parents, and its result is not checked.
		outDir = outputDir.getAbsolutePath() + "/";
		outputDir.mkdirs();
		Iterator<Node[]> it = null;
		// A value of "-", or no `-i` at all, reads NX from stdin, and `-if` is then ignored. With
		// a file, `-if nxz` (any case) reads it as a node block file; any other format parses it
		// as NX. NX parse errors are wrapped in IOException because main declares only that.
		if (cmd.hasOption("i")) {
			if (cmd.getOptionValue("i").equals("-"))
				try {
					it = new NxParser(System.in);
				} catch (org.semanticweb.yars.nx.parser.ParseException e) {
					throw new IOException(e);
				}
			else
			if (cmd.hasOption("if") && cmd.getOptionValue("if").toLowerCase().equals("nxz")) {
				NodeBlockInputStream nbis = new NodeBlockInputStream(cmd
					.getOptionValue("i"));
				it = new QuadStringScanIterator(nbis);
			}else{
				try {
					it = new NxParser(new FileInputStream(cmd.getOptionValue("i")));
				} catch (org.semanticweb.yars.nx.parser.ParseException e) {
					throw new IOException(e);
				}
			}
		} else{
			try {
				it = new NxParser(System.in);
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				throw new IOException(e);
			}
		}
		
		System.out.println("creating nqx files to " + outDir);
		String filename;
		// One output stream per index file. setOrder tags each stream with the element order its
		// tuples will be written in.
		NodeBlockOutputStream[] unsorted = new NodeBlockOutputStream[Yars2.QUAD_INDEX_FILES.length];
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			filename = outDir + Yars2.QUAD_INDEX_FILES[i] + ".nqx";
			unsorted[i] = new NodeBlockOutputStream(filename);
			unsorted[i].setOrder(Yars2.QUAD_INDEX_ORDER[i]);
		}

		// Reorder
		int[][] reorder = new int[Yars2.QUAD_INDEX_FILES.length][];
		// reorder[i] is the permutation from order 0 to order i, computed once here rather than
		// per tuple.
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			reorder[i] = Reorder.getReorder(Yars2.QUAD_INDEX_ORDER[0],
					Yars2.QUAD_INDEX_ORDER[i]);
		}

		int count = 0;
		while (it.hasNext()) {
			count++;

			Node[] ns = it.next();

			for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
				// Index 0 receives tuples exactly as read, so the input is taken to already be in
				// order 0. Every other index gets a permuted copy.
				if (i != 0) {
					Node[] out = Reorder.reorder(ns, reorder[i]);
					unsorted[i].write(out);
				} else
					unsorted[i].write(ns);
			}
		}
		
		// These must be closed before sorting, because the sort reopens the same .nqx files for
		// reading.
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			unsorted[i].close();
		}

		System.out.println("sorting nqx files in " + outDir);

		// Each .nqx file is sorted into its .idx file. A parse error while sorting ends the build.
		for (int i = 0; i < Yars2.QUAD_INDEX_FILES.length; i++) {
			filename = outDir + Yars2.QUAD_INDEX_FILES[i] + ".nqx";
			NodeBlockInputStream nbis = new NodeBlockInputStream(filename);

			filename = outDir + Yars2.QUAD_INDEX_FILES[i] + ".idx";
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(filename);

			try {
				Sorter.sort(outDir, nbis, nbos);
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				throw new IOException(e);
			}

			nbos.close();
			nbis.close();
		}

		// Runs only after every .idx file has been written and closed.
		CreateSparse.createAllSparseIndexes(outDir);
		
		if (!cmd.hasOption("k")) {
			String dir = outDir + "/" + "lucene/";			
			// Reads the first and third index files, so QUAD_INDEX_FILES needs at least three
			// entries.
			filename = outDir+Yars2.QUAD_INDEX_FILES[0] + ".idx";
			System.out.println("keyword index from " + filename + " to " + dir);
			NodeBlockInputStream nbspoc = new NodeBlockInputStream(filename);
			filename = outDir+ Yars2.QUAD_INDEX_FILES[2] + ".idx";
			NodeBlockInputStream nbocsp = new NodeBlockInputStream(filename);
	
			KeywordIndexWriter kwi = new KeywordIndexWriter(dir);
			try {
				kwi.buildKeywordIndegree(new QuadStringScanIterator(nbspoc),
						new QuadStringScanIterator(nbocsp));
			} catch (org.semanticweb.yars.nx.parser.ParseException e) {
				// A parse error here is only printed: the writer and both streams are still
				// closed, and main ends normally.
				e.printStackTrace();
			}
			kwi.close();
	
			nbspoc.close();
			nbocsp.close();
		}
	}
}
