/*
 * Runs rule-based reasoning over an input file from the command line. It parses and cross-checks
 * the options, then gets a concept index in one of three ways: it loads a serialised index (-c),
 * builds one from a separate ontology file (-o), or builds one by scanning the main input. To
 * build an index it chains iterators: a parser or block scan, then optional sorting, copying to
 * .idx files, TBox reduction and authority filtering, and finally ConceptIndexFactory. The built
 * index is written to concepts.ci in the output directory. A Reasoner is then set up from the rule
 * options and run on the main input, using the output directory as the prefix for every file
 * written.
 */
package org.semanticweb.yars2.cli;

import java.io.File;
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
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.index.disk.block.PersistantNodeArrayIterator;
import org.semanticweb.yars2.reasoning.engine.ji.Reasoner;
import org.semanticweb.yars2.reasoning.model.AuthorityIterator;
import org.semanticweb.yars2.reasoning.model.BufferTBoxIterator;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndexFactory;
import org.semanticweb.yars2.reasoning.model.PersistantConceptIndex;
import org.semanticweb.yars2.reasoning.model.ReduceTBoxIterator;
import org.semanticweb.yars2.sort.SortIterator;

public class PerformReasoning {

	public static void main(String[] args) throws IOException,
			ParseException, ClassNotFoundException {
		// create the command line parser
		// create the Options
		Option input = new Option("i", "name of file to read");
		input.setArgs(1);
		
		Option input_format = new Option("if","input format, select from nx or nqx: nqx default");
		input_format.setArgs(1);
		
		Option help = new Option("h", "print help");

		Option data_dir = new Option("d", "name of output directory");
		data_dir.setArgs(1);
		
		Option duplicates = new Option("dt","flag which indicates that duplicate triples with different rule contexts should be printed (default duplicates avoided)");
		duplicates.setArgs(0);
		
		Option concept_index = new Option("c",
				"location of serialised concept index");
		concept_index.setArgs(1);

		Option ontology = new Option("o",
				"location of ontology data, representing entire T-Box");
		ontology.setArgs(1);
		
		Option ontology_format = new Option("of","format of ontology data specified by -o option, select from nx or nqx: nqx default");
		ontology_format.setArgs(1);
		
		Option authority = new Option("a",
				"only consider authoritative sources");
		authority.setArgs(0);
		
		Option unsorted = new Option("us", "main input file is unsorted");
		unsorted.setArgs(0);
		
		Option noconsolidation = new Option("nc",
				"do not run consolidation");
		noconsolidation.setArgs(0);
		
		Option contextOverride = new Option("ac",
				"override authority for specified contexts");
		// Any number of context values may follow -ac; they reach AuthorityIterator as one array.
		contextOverride.setArgs(Option.UNLIMITED_VALUES);
		
		Option reduceTBox = new Option("rt","reduce TBox before loading - save memory");
		reduceTBox.setArgs(0);
		
		Option runRules = new Option(
				"run",
				"only run the specified entailment rules, delimit by comma, use option -rules to print rules: default, run all.");
		// The value count is capped at the number of supported rules, and the comma separator
		// splits one argument such as "0,3,5" into three values.
		runRules.setArgs(Reasoner.PRIMITIVES_SUPPORTED.length);
		runRules.setValueSeparator(',');
		
		Option skip = new Option(
				"skip",
				"skip the specified entailment rules, delimit by comma, use option -rules to print rules: default, none skipped.");
		skip.setArgs(Reasoner.PRIMITIVES_SUPPORTED.length);
		skip.setValueSeparator(',');
		
		Option rules = new Option("rules", "print the entailment rules and their indexes");
		
		Option quickset = new Option("quickset","quick select a rule set, q for quick scan rules, qs for quick and direct sameas reasoning");
		quickset.setArgs(1);

		Options options = new Options();
		options.addOption(input);
		options.addOption(input_format);
		options.addOption(data_dir);
		options.addOption(help);
		options.addOption(concept_index);
		options.addOption(ontology);
		options.addOption(ontology_format);
		options.addOption(rules);
		options.addOption(skip);
		options.addOption(runRules);
		options.addOption(authority);
		options.addOption(contextOverride);
		options.addOption(duplicates);
		options.addOption(unsorted);
		options.addOption(noconsolidation);
		options.addOption(reduceTBox);
		options.addOption(quickset);
		
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		// parse the command line arguments
		try {
			// On a parse error, help is printed and main returns before any file is read or
			// written.
			cmd = parser.parse(options, args);
		} catch (org.apache.commons.cli.ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": "	+ e.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		} 
		// Each rule is printed with its position in PRIMITIVES_SUPPORTED, for example "0 <rule>";
		// these positions are the integers that -run and -skip expect.
		if (cmd.hasOption("rules")) {
			StringBuffer buf = new StringBuffer();
			buf.append("Rules :\n");

			int i = 0;
			for (Resource r : Reasoner.PRIMITIVES_SUPPORTED) {
				buf.append(i + " " + r + "\n");
				i++;
			}
			System.err.println(buf);
			return;
		}
		PersistantConceptIndex pci = null;
		
		// The directory is created before any index or .idx file is written into it.
		if (cmd.hasOption("d")) {
			File f = new File(cmd.getOptionValue("d"));
			if (!f.exists())
				f.mkdirs();
		}
		
		//default input format: nqx

		String dir = cmd.getOptionValue("d");
		// Every output path is built by plain concatenation, such as dir+"tbox.idx", so a trailing
		// separator is added: on Unix "out" becomes "out/". When -d is absent, dir stays null, but
		// it is only used inside the branch that requires -d.
		if (dir != null && !dir.endsWith(File.separator))
			dir += File.separator;
		
		boolean auth = cmd.hasOption("a");
		
		boolean dt = cmd.hasOption("dt");
	
		boolean rt = cmd.hasOption("rt");
		
		boolean us = cmd.hasOption("us");		
		
		boolean nc = cmd.hasOption("nc");

		// Reasoning needs both -i and -d; any other case falls through to the help message at the
		// end.
		if (cmd.hasOption("i") && cmd.hasOption("d")) {
			
			// The checks form one else-if chain, so only the first failed check is reported before
			// returning. Format values are compared case-insensitively against nx and nqx.
			if(cmd.hasOption("if") && !(cmd.getOptionValue("if").toLowerCase().equals("nx") || cmd.getOptionValue("if").toLowerCase().equals("nqx"))){
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Invalid value for format of input file\nparameters:",options);
				return;
			}
			
			else if (cmd.hasOption("c") && cmd.hasOption("o")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Cannot define serialised ConceptIndex and ontology file. Ontology file alreasy used to build ConceptIndex.\nparameters:",
								options);
				return;
			}
			
			else if(cmd.hasOption("ac") && !cmd.hasOption("a")){
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Cannot define context override with authority off: ", options);
				return;
			}
			
			else if (!cmd.hasOption("o") && cmd.hasOption("of")){
				HelpFormatter formatter = new HelpFormatter();
				formatter
				.printHelp("Format of ontology file defined but not it's path!\nparameters:",
								options);
				return;
			}
			
			else if(cmd.hasOption("of") && !(cmd.getOptionValue("of").toLowerCase().equals("nx") || cmd.getOptionValue("of").toLowerCase().equals("nqx"))){
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Invalid value for format of ontology file\nparameters:",options);
				return;
			}
			
			else if (cmd.hasOption("run") && cmd.hasOption("skip")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Can only specify -skip or -run:", options);
				return;
			}
			
			else if(cmd.hasOption("a") && cmd.hasOption("c")){
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Cannot specify both -a and -c options. If concept index has already" +
						"been built cannot specify that only authoritative sources should be used.", options);
				return;
			}
			else if(cmd.hasOption("rt") && cmd.hasOption("c")){
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Cannot specify both -rt and -c options. If concept index has already" +
						"been built cannot specify TBox reduction.", options);
				return;
			}

			//options ok
			
			//** BUILDING THE CONCEPT INDEX  *****
			else if (cmd.hasOption("c")) {
				//load concept index
				pci = new PersistantConceptIndex(cmd.getOptionValue("c"));
			} else if (cmd.hasOption("o")) {
				
				System.err.println("Please note that auxiliary ontology file must be sorted. If not, please end now.");
				Iterator<Node[]> iter = null;
				InputStream is = null;
				String tboxprefix = "tbox";
				
				// An nx ontology is parsed as text with NxParser; any other value, or no -of at
				// all, reads the file as a block index.
				if(cmd.hasOption("of") && cmd.getOptionValue("of").toLowerCase().equals("nx")){
					is = new FileInputStream(cmd.getOptionValue("o"));
					iter = new NxParser(is);
					
					if(rt){
						// In the nx case with -rt, the parsed statements are wrapped in a
						// PersistantNodeArrayIterator writing to tbox_t.idx, and that wrapper is
						// what ReduceTBoxIterator reads from.
						PersistantNodeArrayIterator pnai = new PersistantNodeArrayIterator(iter,new NodeBlockOutputStream(dir+"tbox_t.idx"), true);
						iter = new ReduceTBoxIterator(pnai,System.out);
						
						// The prefix only changes the authority output name: tbox_a.idx becomes
						// tbox_r_a.idx.
						tboxprefix = "tbox_r";
					}
				}
				else{
					if(rt){
						// Here the reducer opens the ontology by file name, so is stays null.
						iter = new ReduceTBoxIterator(cmd.getOptionValue("o"),System.out);
						
						tboxprefix = "tbox_r";
					}
					else{
						NodeBlockInputStream in = new NodeBlockInputStream(cmd.getOptionValue("o"));
						System.err.println("Auxiliary ontology file contains "+in.getStatementCount()+" statements.");
						is = in;
						iter = new QuadStringScanIterator(in);
					}
				}
				//assume sorted
				
				System.err.println("Building concept index from auxiliary ontology file "+cmd.getOptionValue("o"));
				
				// Without -ac, ac stays null and is passed to AuthorityIterator as null. The
				// filtered statements are also wrapped for writing to <prefix>_a.idx.
				if(auth){					
					String[] ac = null;
					if(cmd.hasOption("ac")){
						ac = cmd.getOptionValues("ac");
					}
						
					iter = new AuthorityIterator(iter, ac, System.out);
					
					iter = new PersistantNodeArrayIterator(iter,new NodeBlockOutputStream(dir+tboxprefix+"_a.idx"), true);
				}
				
				// Building the index consumes the whole iterator chain assembled above.
				ConceptIndex ci = ConceptIndexFactory.buildConceptIndex(iter);
				
				String cif = dir+"concepts.ci";
				System.err.println("Serialising newly built concept index to "+cif);
				// The serialised file can be passed back through -c on a later run, which loads it
				// instead of rebuilding it.
				ConceptIndex.serialise(ci, cif);
				System.err.println("...finished serialisation.");
				
				// The persistent index receives both the file name and the index already in
				// memory.
				pci = new PersistantConceptIndex(cif, ci);
				
				// no stream is opened here when the TBox is reduced straight from the file name
				if(is != null)
					is.close();
			} else {
				//no external ontology file - concept index is built by scanning the main input
				System.err.println("Please note that since no auxiliary ontology file or serialised ConceptIndex has been passed, -us must be set. If not, please end now.");
				Iterator<Node[]> iter = null;
				InputStream is = null;
				
				// The main input format is chosen the same way as the ontology format: nx means
				// text, anything else means a block index.
				if (cmd.hasOption("if") && cmd.getOptionValue("if").toLowerCase().equals("nx")){
					is = new FileInputStream(cmd.getOptionValue("i"));
					iter = new NxParser(is);
					
				}
				else{
					//assume nqx
					NodeBlockInputStream in = new NodeBlockInputStream(cmd.getOptionValue("i"));
					is = in;
					iter = new QuadStringScanIterator(in);
				}
					
				System.err.println("Building concept index through scanning of main file "+cmd.getOptionValue("i"));
				
				String tboxprefix = "tbox";
				
				//this operates on sorted file
				iter = new BufferTBoxIterator(iter,System.out);
				
				//this may be pipe so sort first
				if(us)
					iter = new SortIterator(iter);
				
				// The statements that come out of the buffering (and sorting, with -us) are
				// wrapped for writing to tbox.idx, and -rt reduction reads from that same wrapper.
				PersistantNodeArrayIterator pnai = new PersistantNodeArrayIterator(iter, new NodeBlockOutputStream(dir+"tbox.idx"),true);
				iter = pnai;
				
				if(rt){
					iter = new ReduceTBoxIterator(pnai, System.out);
					tboxprefix = "tbox_r";
				}
				
				if(auth){
					
					// As in the ontology branch, the -ac values are null when the option is
					// absent.
					iter = new AuthorityIterator(iter, cmd.getOptionValues("ac"), System.out);
					iter = new PersistantNodeArrayIterator(iter,new NodeBlockOutputStream(dir+tboxprefix+"_a.idx"),true);
				}
				
				ConceptIndex ci = ConceptIndexFactory.buildConceptIndex(iter);
				
				String cif = dir + "concepts.ci";
				System.err.println("Serialising newly built concept index to "+cif);
				ConceptIndex.serialise(ci, cif);
				System.err.println("...finished serialisation.");
				
				pci = new PersistantConceptIndex(cif, ci);
				
				// Both format branches above assign is, so it is never null here.
				is.close();
			}
			
			//**** PERFORM REASONING *****
			Reasoner r = new Reasoner(dir, pci);
			// With -dt, duplicate triples that differ only in rule context are written as well.
			r.setWriteDuplicateTriples(dt);
			
			if(nc)
				r.skipConsolidation();

			// "q" turns on scan-only mode and skips sameAs; "qs" turns on scan-only mode but keeps
			// sameAs. Any other value prints help and returns without reasoning, although the
			// concept index has already been built and serialised by then.
			if(cmd.hasOption("quickset")){
				String run = cmd.getOptionValue("quickset");
				System.err.println("Run ... "+run);
				if(run.equals("q")){
					System.err.println("Running quick ruleset...");
					
					r.runScanOnly();
					r.skipSameAs();
				}
				else if(run.equals("qs")){
					System.err.println("Running quick ruleset and direct sameas...");
					r.runScanOnly();
				}
				else{
					HelpFormatter formatter = new HelpFormatter();
					formatter.printHelp("Invalid value for quickset option - value should be q or qs:\n",options);
					return;
				}
			}
			
			// -run starts from all rules off and turns on each listed index; for example "-run
			// 2,5" enables PRIMITIVES_SUPPORTED[2] and [5] only.
			if (cmd.hasOption("run")) {
				r.turnOffAllRules();
				
				
				String[] run = cmd.getOptionValues("run");

				System.err.println("Running...");

				for (String s : run) {
					try {
						int i = Integer.parseInt(s);
						Resource prim = Reasoner.PRIMITIVES_SUPPORTED[i];
						
						System.err.println(i + " " + prim);
						
						r.turnOnRule(prim);
					} catch (Exception e) {
						HelpFormatter formatter = new HelpFormatter();
						formatter.printHelp(
								"Invalid value for run option - should be int, use -rules to see possible values:",
								options);
						return;
					}
				}
			} else if (cmd.hasOption("skip")) {
				// -skip starts from the Reasoner's default rule set and turns off each listed
				// index.
				String[] run = cmd.getOptionValues("skip");

				System.err.println("Skipping...");

				for (String s : run) {
					try {
						int i = Integer.parseInt(s);
						Resource prim = Reasoner.PRIMITIVES_SUPPORTED[i];
						System.err.println(i + " " + prim);
						r.turnOffRule(prim);
					} catch (Exception e) {
						HelpFormatter formatter = new HelpFormatter();
						formatter
								.printHelp(
										"Invalid value for skip option - should be int, use -rules to see possible values:\n",
										options);
						return;
					}
				}
			}
			
			// The second argument is false for nx text input and true otherwise, so nqx is the
			// default.
			if(cmd.hasOption("if") && cmd.getOptionValue("if").toLowerCase().equals("nx"))
				r.performReasoning(cmd.getOptionValue("i"), false);
			else r.performReasoning(cmd.getOptionValue("i"), true);
		} else {
			// Reached when -i or -d is missing; nothing is read or written.
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Missing required argument -i or -d\nparameters:",
							options);
			return;
		}
	}
}
