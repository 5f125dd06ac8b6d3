/*
 * Rewrites quads from a data file using the statements of a sameas block file, in up to two passes
 * through ConsolidationIterator, and writes the result as a NodeBlock file. The first pass feeds
 * the input in its stored order, sorted here unless -s is given, and is skipped with -obj. Its
 * result goes to a temporary index, or straight to the output with -sub. The second pass is
 * skipped with -sub. It reorders each quad so the object comes first, sorts, consolidates again
 * and restores the stored order before writing. With -msa the sameas statements are appended after
 * the consolidated quads.
 */
package org.semanticweb.yars2.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.index.iter.ReorderIterator;
import org.semanticweb.yars2.reasoning.engine.ji.sameas.ConsolidationIterator;
import org.semanticweb.yars2.sort.SortIterator;

public class Consolidate {
	
	/**
	 * Options -i, -sa and -o are marked required. -sub skips the object pass and -obj skips the
	 * subject pass, so giving both would leave nothing to run and is rejected below.
	 */
	public static void main(String[] args)throws IOException, ParseException, ClassNotFoundException{
		Option inputo = new Option("i", "name of data file to read");
		inputo.setArgs(1);
		inputo.setRequired(true);
		
		Option inputfo = new Option("if", "input format, from nx or nqx");
		inputfo.setArgs(1);

		Option sao = new Option("sa", "name of sameas file");
		sao.setArgs(1);
		sao.setRequired(true);

		Option helpo = new Option("h", "print help");
		
		Option oo = new Option("o", "name of output file");
		oo.setArgs(1);
		oo.setRequired(true);
		
		Option msao = new Option("msa", "merge sameas statements with output");
		msao.setArgs(0);
		
		Option subo = new Option("sub", "only consolidate subjects");
		subo.setArgs(0);
		
		Option objo = new Option("obj", "only consolidate objects");
		objo.setArgs(0);
		
		Option sorto = new Option("s", "input is sorted");
		sorto.setArgs(0);
		
		Options options = new Options();
		options.addOption(inputo);
		options.addOption(inputfo);
		options.addOption(sao);
		options.addOption(msao);
		options.addOption(helpo);
		options.addOption(oo);
		options.addOption(objo);
		options.addOption(subo);
		options.addOption(sorto);
		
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
		
		String input=cmd.getOptionValue("i");
		String inputf=cmd.getOptionValue("if");
		String inputsa=cmd.getOptionValue("sa");

		String output=cmd.getOptionValue("o");
		boolean cs=cmd.hasOption("sub");
		boolean co=cmd.hasOption("obj");
		boolean msa=cmd.hasOption("msa");
		boolean sorted = cmd.hasOption("s");

		// A second guard after parsing: if any of the three paths is absent, the run stops with
		// the help text.
		if(input==null||output==null||inputsa==null){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Missing required argument -i, -sa or -o\nparameters:", options );
		    return;
		}
		if(cs&&co){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Cannot specify both -sub and -obj\nparameters:", options );
		    return;
		}
	
		// Only nq and nqx are accepted. With no -if the input is read as an nqx block file, as set
		// just below.
		if(inputf!=null&&!inputf.equals("nq")&&!inputf.equals("nqx")){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Invalid value for -if, choose nq or nqx:", options );
		    return;
		}
		
		boolean nqx=false;
		if(inputf==null||inputf.equals("nqx"))
			nqx=true;

		System.err.println("Performing object consolidation (rewriting files according to same as statements)...");
		
		Iterator < Node[] > iter;
		InputStream is;
		// A block file is scanned as quads, while nq text is parsed by NxParser straight from the
		// file stream.
		if (nqx) {
			NodeBlockInputStream nbis = new
			NodeBlockInputStream(input);
			iter = new QuadStringScanIterator(nbis, true);
		} else {
			is = new FileInputStream(input);
			iter = new NxParser(is);
		}

		// scanned is not reset between passes, so the totals printed at the end count the
		// statements of both passes together; b4 likewise times both passes.
		int scanned = 0;
		long b4 = System.currentTimeMillis();
		
		if(!co){
			System.err.println("Consolidating subjects...");
			
			// Without -s the whole input is wrapped in SortIterator before the first pass.
			if(!sorted) {
				System.err.println("Sorting input...");
				iter = new SortIterator(iter);
			}
			
			String cons=null;
			NodeBlockOutputStream nbos;
			// Unless only subjects are wanted, this pass writes to cs.idx in the temp folder,
			// which the object pass then reads back. With -sub this pass writes the final output.
			if(!cs){
				cons = Yars2.initTempFolder() + "cs"+ ".idx";
				nbos = new NodeBlockOutputStream(cons);			
			}else{
				nbos = new NodeBlockOutputStream(output);	
			}
			
			// Each pass opens a new stream on the sameas file and closes it after its loop.
			NodeBlockInputStream nbis = new NodeBlockInputStream(inputsa);
			QuadStringScanIterator qssi = new QuadStringScanIterator(
					nbis);
			
			ConsolidationIterator ci = new ConsolidationIterator(iter,
					qssi, true);
			while (ci.hasNext()) {
				scanned++;
				if (scanned % 1000000 == 0) {
					System.err.println("Done " + scanned);
				}
				nbos.write(ci.next());
			}
			nbis.close();
			// The temporary file is closed before it is reopened, and the reopened scan becomes
			// the input of the object pass.
			if(!cs){
				nbos.close();
				iter = new QuadStringScanIterator(new NodeBlockInputStream(cons), true);
			}else{
				// In subject-only mode the sameas statements are added to the output before it is
				// closed.
				if(msa){
					System.err.println("Writing same as statements to output...");
					nbis=new NodeBlockInputStream(inputsa);
					qssi = new QuadStringScanIterator(nbis);
					while(qssi.hasNext()){
						nbos.write(qssi.next());
					}
					nbis.close();
				}
				nbos.close();
			}
			
		}
		System.err.println("Finished subjects");
		System.out.println("Finished subjects");
		
		System.out.println("Scanned a total of " + scanned + " input statements.");
		System.out.println("Total time taken " + (System.currentTimeMillis() - b4));
		
		// With -obj, iter is still the raw input opened above, so only this pass rewrites it.
		if(!cs){
			// opsc lists the target order: object, predicate, subject, context. The input is
			// reordered from QUAD_INDEX_ORDER[0] to it and then sorted, so quads sharing an object
			// become adjacent.
			IndexPatternMatcher.Element[] opsc=new IndexPatternMatcher.Element[]{IndexPatternMatcher.Element.O,IndexPatternMatcher.Element.P,IndexPatternMatcher.Element.S, IndexPatternMatcher.Element.C};
			iter=(new SortIterator(new ReorderIterator(iter, Reorder.getReorder(Yars2.QUAD_INDEX_ORDER[0], opsc))));
			
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(output);

			NodeBlockInputStream nbis = new NodeBlockInputStream(inputsa);
			QuadStringScanIterator qssi = new QuadStringScanIterator(
					nbis);
			
			ConsolidationIterator ci = new ConsolidationIterator(iter,qssi, true);
			// reo maps back from opsc to QUAD_INDEX_ORDER[0], so every written quad has the same
			// element order as the input.
			int[] reo=Reorder.getReorder(opsc, Yars2.QUAD_INDEX_ORDER[0]);
			while(ci.hasNext()){
				scanned++;
				if (scanned % 1000000 == 0) {
					System.err.println("Done " + scanned);
				}
				nbos.write(Reorder.reorder(ci.next(),reo));
			}
			nbis.close();
			
			// With -msa the sameas statements follow the consolidated quads. The output is then
			// closed and main returns here, so the closing messages below are printed only without
			// -msa.
			if(msa){
				System.err.println("Writing same as statements to output...");
				nbis=new NodeBlockInputStream(inputsa);
				qssi = new QuadStringScanIterator(nbis);
				while(qssi.hasNext()){
					nbos.write(qssi.next());
				}
				nbis.close();
				nbos.close();
				return;
			}
			nbos.close();

		}
		System.err.println("Finished objects");	
		System.out.println("Finished objects");	
		System.err.println("Scanned a total of " + scanned + " input statements.");
		System.out.println("Scanned a total of " + scanned + " input statements.");
		System.out.println("Total time taken " + (System.currentTimeMillis() - b4));
	}
}
