/*
 * Derives new RDF statements from an input file of quads or triples, using OWL and RDFS rules
 * whose terminology comes from a concept index, and writes them to an output file. It can then
 * rewrite the input and output according to owl:sameAs results. A scan applies single-statement
 * rules to each input statement through performInference, which recurses via handleNewQuad and
 * records each expanded triple in the shared _done set. Statements that need joins are queued in
 * on-disk reasoners. closeJoinRules runs these repeatedly and feeds their results back through
 * performInference until none reports a change. Rule switches and modes must be set before
 * performReasoning, because initJoinIndices reads them when reasoning starts.
 */
package org.semanticweb.yars2.reasoning.engine.ji;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.index.iter.ReorderIterator;
import org.semanticweb.yars2.reasoning.engine.Stats;
import org.semanticweb.yars2.reasoning.engine.ji.join.AllValuesFromReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.CardinalityReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.FunctionalReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.IntersectionOfReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.InverseFunctionalReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.OnDiskReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.SameAsReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.SomeValuesFromReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.SymmetricTransitiveReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.join.TransitiveReasoner;
import org.semanticweb.yars2.reasoning.engine.ji.sameas.ConsolidationIterator;
import org.semanticweb.yars2.reasoning.engine.ji.sameas.SortConsolidateIterator;
import org.semanticweb.yars2.reasoning.model.PersistantConceptIndex;
import org.semanticweb.yars2.reasoning.model.concepts.Cardinality;
import org.semanticweb.yars2.reasoning.model.concepts.Class;
import org.semanticweb.yars2.reasoning.model.concepts.HasValue;
import org.semanticweb.yars2.reasoning.model.concepts.Individual;
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.Set;
import org.semanticweb.yars2.sort.MergeSortIterator;
import org.semanticweb.yars2.sort.SortIterator;

public class Reasoner 
{
	/**
	 * Terminology lookup for classes, properties and individuals. It is set only by the public
	 * constructor, and the inference methods read it without a null check.
	 */
	private PersistantConceptIndex _ci;
	
	public static final boolean PERSISTANT_SAMEAS = true; 

	/**
	 * Base URI for the context nodes that tag derived statements; PRIMITIVES_CONTEXT and
	 * CONTEXT_INPUT are built by appending to it.
	 */
	public static final String CONTEXT_STR =
		"http://spec.example/2008/02/reasoning/spec#";
	
	public static final String CONTEXT_INV_STR =
		"http://spec.example/2008/02/reasoning/spec#inv";
	
	public static final Resource CONTEXT = 
		new Resource(CONTEXT_STR);
	
	/**
	 * Suffixes appended to property URIs to form the Resource constants that follow.
	 */
	public static final String NA_OBJ = "_nao";
	public static final String NA_SUBJ = "_nas";
	public static final String NA_BOTH = "_nab";
	
	public static final Resource RDF_FIRST_NA_OBJ = new Resource(RDF.FIRST+NA_OBJ);
	public static final Resource OWL_SOME_VALUES_FROM_NA_OBJ = new Resource(OWL.SOMEVALUESFROM+NA_OBJ);
	public static final Resource OWL_ONPROPERTY_NA_OBJ = new Resource(OWL.ONPROPERTY+NA_OBJ);
	public static final Resource OWL_EQUIVALENTCLASS_NA_SUBJ = new Resource(OWL.EQUIVALENTCLASS+NA_SUBJ);
	public static final Resource OWL_EQUIVALENTCLASS_NA_OBJ = new Resource(OWL.EQUIVALENTCLASS+NA_OBJ);
	public static final Resource OWL_EQUIVALENTPROPERTY_NA_SUBJ = new Resource(OWL.EQUIVALENTPROPERTY+NA_SUBJ);
	public static final Resource OWL_EQUIVALENTPROPERTY_NA_OBJ = new Resource(OWL.EQUIVALENTPROPERTY+NA_OBJ);
	public static final Resource OWL_INVERSEOF_NA_SUBJ = new Resource(OWL.INVERSEOF+NA_SUBJ);
	public static final Resource OWL_INVERSEOF_NA_OBJ = new Resource(OWL.INVERSEOF+NA_OBJ);
	
	/**
	 * With CONSIDER_SUBJ_LITERALS true, every "is a literal and not considered" test below is
	 * false, so those tests never skip a statement. CONSIDER_PRED_BNODES true likewise lets the
	 * in-equivalence branches and the blank-node inverse branch always run.
	 */
	public static final boolean CONSIDER_SUBJ_LITERALS = true;
	public static final boolean CONSIDER_PRED_BNODES = true;
	public static final boolean PRINT_SUBJ_LITERALS = false;
	public static final boolean PRINT_BNODE_TYPES = true;
	public static final boolean PRINT_BNODE_PREDS = false;
	public static final boolean PRINT_BNODE_LITERALS = false;
	public static final boolean PRINT_TYPE_OWL_THING = true;
	public static final boolean PRINT_TYPE_RDFS_RESOURCE = true;

	//reset the done set once its size is over this
	private static final int DONE_LIMIT_SIZE = 5000; 
	
	/**
	 * Number of statements writeStmt has written to the inferred file; shown in progress reports.
	 */
	private long _infer = 0;
	
	/**
	 * Context that padTriple gives to three-node input statements, so every statement reaching the
	 * rules has four nodes.
	 */
	public static final Resource CONTEXT_INPUT = 
		new Resource(CONTEXT.toString()+"input/");
		
	/**
	 * Working directory prefix. The inferred and rewritten files are named by appending directly
	 * to it, while each join reasoner gets _dir plus a slash plus its own name as a subdirectory.
	 */
	public String _dir;
	public static final String REASONER_JOIN_INDEX_FILE_PREFIX = "reason";
	
	public static final String INVERSE_FUNCTIONAL_NAME = "invfun";
	public static final String FUNCTIONAL_NAME = "func";
	public static final String CARDINALITY_NAME = "card";
	public static final String TRANSITIVE_NAME = "trans";
	public static final String SYMMETRIC_TRANSITIVE_NAME = "symtrans";
	public static final String SOME_VALUES_FROM_NAME = "svf";
	public static final String ALL_VALUES_FROM_NAME = "avf";
	public static final String INTERSECTION_NAME = "int";
	public static final String SAMEAS_NAME = "sa";
	
	public static final String INFERRED_FILE_PREFIX = "inferred";
	public static final String REWRITTEN_FILE_PREFIX = "rewritten";

	/**
	 * On-disk join reasoners, each created by initJoinIndices only when its rule and mode allow
	 * it; null means not built, and the inference methods test the same switches before calling
	 * them.
	 */
	private InverseFunctionalReasoner _invfunr = null;
	private FunctionalReasoner _funr = null;
	private CardinalityReasoner _cardr = null;
	private TransitiveReasoner _transr = null;
	private SymmetricTransitiveReasoner _symtransr = null;
	private AllValuesFromReasoner _avfr = null;
	private SomeValuesFromReasoner _svfr = null;
	private IntersectionOfReasoner _interr = null;
	private OnDiskReasonerMonitor _odrm;
	private SameAsReasoner _sar = null;
	
	
	/**
	 * Output for derived statements; performReasoning closes it before consolidation reopens the
	 * same file for reading.
	 */
	private NodeBlockOutputStream _inferred;
	/**
	 * Holds subject, predicate and object, ignoring context, of triples already expanded.
	 */
	public TreeSet<Node[]> _done;
	/**
	 * When true, handleNewQuad adds every derived quad to the output set, even when its triple was
	 * already expanded.
	 */
	private boolean _writeDuplicateTriples = false;
	
	/**
	 * Records the size of each statement's output set (distribution) and per-counter rule firings
	 * (rule count).
	 */
	public Stats _stats;
	public static final int[] SCAN_RULES = {
		0,1,2,
		3,4,5,7,
		10,11,12,14,
		15,
		17,
		20
	};
	
	private boolean _scanonly = false;
	private boolean _runsameas = true;
	private boolean _runcon = true;
	
	/**
	 * Rules the engine knows, in an order shared with PRIMITIVES_CONTEXT: index i in both arrays,
	 * and RULES.get of the ith primitive, refer to the same rule. Example: RDFS.RANGE is entry 3,
	 * so _run[3] switches it and its derived quads carry CONTEXT_STR+"rdfs_range".
	 */
	public static final Resource[] PRIMITIVES_SUPPORTED = new Resource[] {
		RDFS.SUBCLASSOF,
		RDFS.SUBPROPERTYOF,
		RDFS.DOMAIN,
		RDFS.RANGE,
		
		OWL.EQUIVALENTCLASS,
		OWL.CARDINALITY,
		OWL.MAXCARDINALITY,
		OWL.MINCARDINALITY,
		OWL.SOMEVALUESFROM,
		OWL.ALLVALUESFROM,
		OWL.HASVALUE,
		OWL.UNIONOF,
		OWL.INTERSECTIONOF,
		OWL.SAMEAS,
		OWL.INVERSEOF,
		OWL.SYMMETRICPROPERTY,
		OWL.TRANSITIVEPROPERTY,
		OWL.EQUIVALENTPROPERTY,
		OWL.FUNCTIONALPROPERTY,
		OWL.INVERSEFUNCTIONALPROPERTY,
		OWL.ONEOF
		
	};
	
	/**
	 * Context nodes marking which rule derived a quad. Adding or moving an entry here or in
	 * PRIMITIVES_SUPPORTED without the other breaks the index match.
	 */
	public static final Resource[] PRIMITIVES_CONTEXT = new Resource[] {
		new Resource(CONTEXT_STR+"rdfs_subClassOf"),
		new Resource(CONTEXT_STR+"rdfs_subPropertyOf"),
		new Resource(CONTEXT_STR+"rdfs_domain"),
		new Resource(CONTEXT_STR+"rdfs_range"),
		new Resource(CONTEXT_STR+"owl_equivalentClass"),
		new Resource(CONTEXT_STR+"owl_cardinality"),
		new Resource(CONTEXT_STR+"owl_maxCardinality"),
		new Resource(CONTEXT_STR+"owl_minCardinality"),
		new Resource(CONTEXT_STR+"owl_someValuesFrom"),
		new Resource(CONTEXT_STR+"owl_allValuesFrom"),
		new Resource(CONTEXT_STR+"owl_hasValue"),
		new Resource(CONTEXT_STR+"owl_unionOf"),
		new Resource(CONTEXT_STR+"owl_intersectionOf"),
		new Resource(CONTEXT_STR+"owl_sameAs"),
		new Resource(CONTEXT_STR+"owl_inverseOf"),
		new Resource(CONTEXT_STR+"owl_SymmetricProperty"),
		new Resource(CONTEXT_STR+"owl_TransitiveProperty"),
		new Resource(CONTEXT_STR+"owl_equivalentProperty"),
		new Resource(CONTEXT_STR+"owl_FunctionalProperty"),
		new Resource(CONTEXT_STR+"owl_InverseFunctionalProperty"),
		new Resource(CONTEXT_STR+"owl_oneOf"),
	};
	
	/**
	 * Maps each supported primitive to its position, which indexes _run and PRIMITIVES_CONTEXT. An
	 * unsupported primitive gives null, which turnOffRule and turnOnRule reject.
	 */
	public static final Hashtable<Resource, Integer> RULES = new Hashtable<Resource, Integer>();
	
	static {	
		for (int i = 0; i < PRIMITIVES_SUPPORTED.length; ++i){
			RULES.put(PRIMITIVES_SUPPORTED[i], i);
		}
	}
	
	/**
	 * Per-rule switch indexed by RULES values; every entry starts true.
	 */
	private boolean[] _run;
	
	private Reasoner(String dir)
			throws IOException {
		// The directory is created before the output file is opened. dir is joined to the file
		// name without a separator, so it needs a trailing one for the file to land inside the
		// directory.
		mkdir(dir);
		_dir = dir;
		_done = new TreeSet<Node[]>(NodeComparator.NC);
		
		_run = new boolean[PRIMITIVES_SUPPORTED.length];
		for (int i=0; i<_run.length; i++)
			_run[i] = true;
		
		_stats = new Stats();
		_inferred = new NodeBlockOutputStream(dir+INFERRED_FILE_PREFIX+".nqx");
	}
	
	public void mkdir(String dir) throws IOException{
		// File.mkdir creates only the last path element, so the parent must already exist. An
		// existing directory is reused, and a plain file with that name is rejected.
		File d = new File(dir);
		if (d.exists() && !d.isDirectory()){
			throw new IOException("Directory "+dir+" already exists as a file!");
		} else if (!d.exists()){
			d.mkdir();
		} else {
			System.err.println("Directory "+dir+" already exists. Files may be overwritten in directory.");
		}
	}
	
	public String getUnconsolidatedOutput(){
		return _inferred.toString();
	}
	
	public String getSameAsIndex(){
		// Only valid after initJoinIndices has built the sameAs reasoner; otherwise _sar is null.
		return _sar.getLastIndex();
	}
	
	public Reasoner(String dir,
			PersistantConceptIndex ci)
			throws IOException {
		this(dir);
		_ci = ci;
	}
	
	/**
	 * set to off by default. when off, this guards against lots of
	 * duplicate triples in cases where they come from
	 * multiple rules.
	 * 
	 * @param write whether duplicate triples are written
	 * @return the previous setting
	 */
	public boolean setWriteDuplicateTriples(boolean write){
		boolean temp = _writeDuplicateTriples;
		_writeDuplicateTriples = write;
		return temp;
	}

	public boolean turnOffRule(Resource primitive){
    	// Unknown primitives throw before any switch changes. A change only matters before
    	// performReasoning, since initJoinIndices reads the switches once when it builds the join
    	// reasoners.
    	Integer i = RULES.get(primitive);
    	if (i == null){
    		throw new IllegalArgumentException(primitive+" not a supported primitive of this reasoning engine!");
    	}
    	Boolean old = _run[i];
    	_run[i] = false;
    	return old;
	}
	
	public boolean turnOnRule(Resource primitive){
    	Integer i = RULES.get(primitive);
    	if (i == null){
    		throw new IllegalArgumentException(primitive+" not a supported primitive of this reasoning engine!");
    	}
    	Boolean old = _run[i];
    	_run[i] = true;
    	return old;
	}
	
	public void runScanOnly(){
		// In scan-only mode no join reasoner except sameAs is built, closeJoinRules is not run,
		// and every rule that would queue statements for those reasoners is skipped.
		_scanonly = true;
	}
	
	public void skipSameAs(){
		// With sameAs off, neither the sameAs reasoner nor the cardinality, functional and inverse
		// functional reasoners are built, and consolidation does not run.
		_runsameas = false;
	}
	
	public void skipConsolidation(){
		// With consolidation off, closeJoinRules also never passes the sameAs index to the join
		// reasoners.
		System.err.println("Skipping consolidation...");
		_runcon = false;
	}
	
	public void turnOffAllRules(){
		for (int i = 0; i < _run.length; i++){
			_run[i] = false;
		}
	}
	
	private void initJoinIndices() throws IOException{

		// Collects every reasoner built here so the monitor reports on all of them.
		ArrayList<OnDiskReasoner> odrs = new ArrayList<OnDiskReasoner>();
		
		// In scan-only mode only the sameAs reasoner can be created below.
		if (!_scanonly){
			if (_run[RULES.get(OWL.ALLVALUESFROM)]){
				_avfr = new AllValuesFromReasoner(_dir+"/"+ALL_VALUES_FROM_NAME+"/", _ci);
				odrs.add(_avfr);
			}
			
			if (_run[RULES.get(OWL.SOMEVALUESFROM)]){
				_svfr = new SomeValuesFromReasoner(_dir+"/"+SOME_VALUES_FROM_NAME+"/", _ci);
				odrs.add(_svfr);
			}
			
			if (_run[RULES.get(OWL.INTERSECTIONOF)]){
				_interr = new IntersectionOfReasoner(_dir+"/"+INTERSECTION_NAME+"/", _ci);
				odrs.add(_interr);
			}
			
			// Cardinality, inverse functional and functional results are passed to the sameAs
			// reasoner in closeJoinRules, so these three are built only when sameAs handling is
			// on.
			if (_runsameas){
				if (_run[RULES.get(OWL.CARDINALITY)] ||
					_run[RULES.get(OWL.MAXCARDINALITY)]){
					_cardr = new CardinalityReasoner(_dir+"/"+CARDINALITY_NAME+"/", _ci);
					odrs.add(_cardr);
				}
				if (_run[RULES.get(OWL.INVERSEFUNCTIONALPROPERTY)]){
					_invfunr = new InverseFunctionalReasoner(_dir+"/"+INVERSE_FUNCTIONAL_NAME+"/");
					odrs.add(_invfunr);
				}
				if (_run[RULES.get(OWL.FUNCTIONALPROPERTY)]){
					_funr = new FunctionalReasoner(_dir+"/"+FUNCTIONAL_NAME+"/");
					odrs.add(_funr);
				}
			}
			
			// The symmetric transitive reasoner exists only alongside the transitive one;
			// performPropertyInference calls it only when both switches are on, which matches this
			// nesting.
			if (_run[RULES.get(OWL.TRANSITIVEPROPERTY)]){
				_transr = new TransitiveReasoner(_dir+"/"+TRANSITIVE_NAME+"/");
				odrs.add(_transr);
				if (_run[RULES.get(OWL.SYMMETRICPROPERTY)]){
					_symtransr = new SymmetricTransitiveReasoner(_dir+"/"+SYMMETRIC_TRANSITIVE_NAME+"/");
					odrs.add(_symtransr);
				}
			}
			
		}
		
		// Built even in scan-only mode, since the scan hands non-reflexive owl:sameAs statements
		// to it.
		if (_runsameas){
			if (_run[RULES.get(OWL.SAMEAS)]){
				_sar = new SameAsReasoner(_dir+"/"+SAMEAS_NAME+"/");
				odrs.add(_sar);
			}
		}
		
		//all out of core reasoners must be added
		OnDiskReasoner[] odra = new OnDiskReasoner[odrs.size()];
		_odrm = new OnDiskReasonerMonitor(System.out, odrs.toArray(odra));
	}
	
	public void performReasoning(String input)
		throws IOException, ParseException {
		// Treats the input as a NodeBlockInputStream file.
		performReasoning(input, true);
	}
	
	public void performReasoning(String input, boolean nqx)
	throws IOException, ParseException {
		// Builds the join reasoners first, so rule switches and mode flags must be set before this
		// call.
		initJoinIndices();
		
		System.err.println("Starting reasoning over "+input);
		
		Iterator<Node[]> iter = null;
		InputStream is = null; 
		// Block files are read through QuadStringScanIterator; otherwise the file is parsed as
		// text by NxParser.
		if (nqx){
			NodeBlockInputStream nbis = new NodeBlockInputStream(input);
			System.err.println(input+" has "+nbis.getStatementCount()+" statements.");
			is = nbis;
			iter = new QuadStringScanIterator(nbis);
		} else {
			is = new FileInputStream(input);
			iter = new NxParser(is);
		}
		
		long b4r = System.currentTimeMillis();
		performReasoning(iter);
		long afterscan = System.currentTimeMillis();
		System.err.println("Scan reasoning total took "+(afterscan-b4r)+" ms.");
		System.out.println("Scan reasoning total took "+(afterscan-b4r)+" ms.");
		
		// The scan has consumed the input stream, so it is closed here; consolidation opens the
		// input again.
		is.close();
		
		if (!_scanonly){
			System.err.println("Starting reasoning over join indexes...");
			closeJoinRules();
		}
		
		long afterji = System.currentTimeMillis();
		if (!_scanonly) {
			System.err.println("Close join rules total took "+(afterji-afterscan)+" ms.");
			System.out.println("Close join rules total took "+(afterji-afterscan)+" ms.");
		}
		
		// Closed after closeJoinRules, which still writes derived statements, and before
		// consolidation reads the file back.
		_inferred.close();
		System.err.println("Finished reasoning!!! In total took "+(afterji-b4r)+" ms");
		System.out.println("Finished reasoning!!! In total took "+(afterji-b4r)+" ms");
		System.out.println("Written "+_infer+" output statements");
				
		OutputStreamWriter osw = new OutputStreamWriter(System.out);
		System.out.println("Distribution ...");
		_stats.printDistribution(osw);
		System.out.println("................\n");
		System.out.println("Rule Count ...");
		_stats.printRuleCount(osw); 
		osw.flush();
		System.out.println("................\n");
		
		long b4oc = System.currentTimeMillis();
		
		//close all out of core reasoners
		if (_avfr != null)
			_avfr.close();
		if (_svfr != null)
			_svfr.close();
		if (_interr != null)
			_interr.close();
		if (_cardr != null)
			_cardr.close();
		if (_funr != null)
			_funr.close();
		if (_invfunr != null)
			_invfunr.close();
		if (_transr != null)
			_transr.close();
		if (_symtransr != null)
			_symtransr.close();
		if (_sar != null)
			_sar.close();
		
		_ci.unload();
		
		// Consolidation runs only when the sameAs reasoner produced an index; otherwise no
		// rewritten files are created.
		if (_runsameas && _runcon && _sar != null && _sar.getSameAsIndex() != null){
			System.err.println("Performing object consolidation (rewriting files according to same as statements found)...");
			
			// A fresh stream over the input is needed because the one used for the scan was
			// closed.
			if (nqx){
				NodeBlockInputStream nbis = new NodeBlockInputStream(input);
				is = nbis;
				iter = new QuadStringScanIterator(nbis);
			} else {
				is = new FileInputStream(input);
				iter = new NxParser(is);
			}
			
			NodeBlockInputStream inferred = new NodeBlockInputStream(_dir+INFERRED_FILE_PREFIX+".nqx");
			String cons = _dir+REWRITTEN_FILE_PREFIX+"_s"+".idx";
			NodeBlockOutputStream nbos = new NodeBlockOutputStream(cons);
			
			// add in the inferred that were written and consolidate
			MergeSortIterator msi = 
				new MergeSortIterator(new SortIterator(iter), new SortIterator(
						new QuadStringScanIterator(inferred, true)));
			
			// Scanned alongside the merged stream and closed when the first pass ends.
			NodeBlockInputStream nbis = new NodeBlockInputStream(_sar.getSameAsIndex());
			QuadStringScanIterator qssi = new QuadStringScanIterator(nbis);
			
			// call to consolidate
			ConsolidationIterator ci = new ConsolidationIterator(msi, qssi, true);
			
			while (ci.hasNext()){
				nbos.write(ci.next());
			}
			nbis.close();
			System.err.println("Writing same as statements to output...");
			// The sameAs statements themselves are appended after the consolidated stream, before
			// the file is closed.
			int i = _sar.writeFinalOutput(nbos);
			System.err.println("...done. Wrote "+i+" statements.");
			System.err.println("Rewritten subjects");
			nbos.close();
			
			System.err.println("Rewriting objects");
			// The second pass reads the first pass's output, which is why nbos was closed first.
			nbis = new NodeBlockInputStream(cons);
			QuadStringScanIterator rws = new QuadStringScanIterator(nbis);
			
			// Target order object, predicate, subject, context. ReorderIterator permutes each quad
			// from the first quad index order into it, and SortIterator sorts the result.
			IndexPatternMatcher.Element[] opsc = {
					IndexPatternMatcher.Element.O,
					IndexPatternMatcher.Element.P,
					IndexPatternMatcher.Element.S,
					IndexPatternMatcher.Element.C
			};
			iter = new SortIterator(new ReorderIterator(rws, Reorder.getReorder(
					Yars2.QUAD_INDEX_ORDER[0], opsc)));
			String cono = _dir+REWRITTEN_FILE_PREFIX+"_o"+".idx";
			nbos = new NodeBlockOutputStream(cono);
			// Header flags mark the file as consolidated, reasoned, sorted and in OPSC order.
			nbos.setConsolidated(true);
			nbos.setReasoned(true);
			nbos.setOrder(opsc);
			nbos.setSorted(true);
			// A new stream over the sameAs index is opened, because the first one was closed after
			// the first pass.
			NodeBlockInputStream sai = new NodeBlockInputStream(_sar.getSameAsIndex());
			QuadStringScanIterator saii = new QuadStringScanIterator(sai);
			SortConsolidateIterator sci = new SortConsolidateIterator(iter, saii, true);
			while (sci.hasNext()){
				nbos.write(sci.next());
			}
			nbos.close();
			sai.close();
			System.err.println("...done.");
			
			System.out.println("Object consolidation took "+(System.currentTimeMillis() - b4oc)+" ms.");
			
			inferred.close();
			is.close();
		} 
		
		System.err.println("Writing stats to std out");
		osw = new OutputStreamWriter(System.out);
		System.out.println("Distribution ...");
		_stats.printDistribution(osw);
		System.out.println("................\n");
		System.out.println("Rule Count ...");
		System.err.println("...done");
		_stats.printRuleCount(osw); 
		osw.flush();
	}
	
	private void performReasoning(Iterator<Node[]> nbis)
		throws IOException, ParseException {
		
		//initialise
		performOneOfReasoning();
		
		long in = 0;
		Node oldsubj =  null;
		// Counts report intervals, not wall minutes. It starts at 1 and rises by one each time
		// more than 60 seconds have passed since the last report.
		int minutes = 1;
		boolean written = false;
		long last = System.currentTimeMillis();
		while (nbis.hasNext()){
			in++;
			
			Node[] next = nbis.next();
			
			// _done is cleared when the subject changes, and within one subject once it holds more
			// than DONE_LIMIT_SIZE triples. Duplicate suppression therefore only spans a run of
			// consecutive statements with the same subject, such as one subject's block in
			// subject-sorted input.
			if (oldsubj == null){
				oldsubj = next[0];
			} else if (!next[0].equals(oldsubj)){
					_done = new TreeSet<Node[]>(NodeComparator.NC);
					oldsubj = next[0];
			} else if (_done.size() > DONE_LIMIT_SIZE){
				_done = new TreeSet<Node[]>(NodeComparator.NC);
			}
			
			// Unless duplicate writing is on, the set holds only quads derived from next, because
			// next's triple is recorded first. Input statements are never copied into the inferred
			// file; consolidation merges the input back in later.
			TreeSet<Node[]> inferred = getInferredQuads(next);
			
			writeStmts(inferred);
			
			long current = System.currentTimeMillis();
			long since = current - last;
			if (since > 1000*60){
				System.err.println("Since "+since);
				System.out.println("Since "+since);
				System.out.println("Read "+in+" input statements");
				System.out.println("Written "+_infer+" output statements");
				System.err.println("Read "+in+" input statements");
				System.err.println("Written "+_infer+" output statements");
				minutes++;
				written = false;
				last = current;
			}
			
			// A full stats dump happens once when the counter reaches a multiple of 30, and always
			// after the last statement. written blocks repeats until the next report clears it.
			// Example: after 29 reports minutes is 30, the dump runs once, and the next chance is
			// at 60.
			if ((minutes%30==0 && !written) || !nbis.hasNext()){
				written = true;
				System.out.println("Minutes elapsed : "+minutes);
				System.err.println("Minutes elapsed : "+minutes);
				System.err.println("Writing stats to std out");
				OutputStreamWriter osw = new OutputStreamWriter(System.out);
				System.out.println("After "+minutes);
				System.out.println("Read "+in+" input statements");
				System.out.println("Written "+_infer+" output statements");
				System.out.println("Distribution ...");
				_stats.printDistribution(osw);
				System.out.println("................\n");
				System.out.println("Rule Count ...");
				_stats.printRuleCount(osw);
				osw.flush();
				System.out.println("................\n");
				System.out.println("................\n");
				System.err.println("...done");
			}
			
			inferred = null;
		}
		
		System.err.println("Scanned "+in+" statements. Wrote "+_infer+" statements to initial output file.");
		System.err.println("...done");
	}
	
	private void performOneOfReasoning()
		throws IOException {
		
		int rule = RULES.get(OWL.ONEOF);
		if (!_run[rule])
			return;
		
		System.err.println("Starting one of reasoning directly from T-Box.");
		// A null collection means the concept index has no individuals, and nothing is derived.
		Collection<Node> indivs = _ci.getIndividualKeys();
		// Reused for every individual and class pair: positions 0 and 2 are overwritten each time,
		// and the context marks the oneOf rule.
		Node[] infer = {null, RDF.TYPE, null, PRIMITIVES_CONTEXT[rule]};
		if (indivs != null)
			for (Node n : indivs){
				Individual i = _ci.getIndividual(n);
				if (i.getURI() instanceof Literal && !CONSIDER_SUBJ_LITERALS)
						continue;
				
				TreeSet<Class> cs = i.getIsOneOfs();
				for (Class c : cs){
					infer[0] = i.getURI();
					infer[2] = c.getURI();
					
					// Written directly because getInferredQuads returns only what follows from the
					// statement, not the statement itself. Counter 0 counts these.
					writeStmt(infer);
					
					_stats.incrementRule(0);
					
					// Expansion records the triple in _done, and the scan keeps it there until the
					// first change of subject.
					TreeSet<Node[]> inferred = getInferredQuads(infer);
				
					for (Node[] na : inferred){
						writeStmt(na);
					}
				}
			}
		
		System.err.println("...done.");
	}
	
	/**
	 * Returns an empty set when the triple is already in _done, and the distribution records 0.
	 * Otherwise the set holds everything reached by recursive expansion, and its size is recorded.
	 */
	public TreeSet<Node[]> getInferredQuads(Node[] stmt) throws IOException{
		TreeSet<Node[]> inferred = new TreeSet<Node[]>(
				NodeComparator.NC);
		
		if (done(stmt)){
			_stats.incrementDistribution(0);
		} else {
			//perform the inference until nothing more available
			performInference(stmt, inferred);
			
			_stats.incrementDistribution(inferred.size());
		}
		return inferred;
	}
	
	
	
	/**
	 * The done parameter is the output set for the current statement, not the _done set.
	 * Deduplication goes by triple only, so a triple reached again by another rule or in
	 * another context is not expanded twice. A 3-node statement is padded with CONTEXT_INPUT and a
	 * longer one has its first four nodes copied, so stmt needs at least three nodes and is never
	 * changed here.
	 */
	private void performInference(Node[] stmt, TreeSet<Node[]> done) throws IOException {

		Node[] quad;
		
		if (stmt.length == 3){
			quad = padTriple(stmt);
		} else {
			quad = new Node[4];
			System.arraycopy(stmt, 0, quad, 0, 4);
		}
		// rdf:type statements are expanded by rules keyed on their object class, all others by
		// rules keyed on their predicate. In both branches the triple is recorded before
		// expansion, which stops cycles such as two classes each declared equivalent to the other.
		if (stmt[1].equals(RDF.TYPE)){
			if (!_done.add(Reasoner.getTriple(quad))){
				return;
			} else {
				performClassInference(quad, done);
			}
		} else {
			if (!_done.add(Reasoner.getTriple(quad))){
				return;
			} else {
				performPropertyInference(quad, done);
			}
		}
	}
	
	private void performPropertyInference(Node[] quad, TreeSet<Node[]> done) throws IOException {
		
		// A predicate unknown to the concept index yields no derivations, once the sameAs check
		// below has run.
		Property p = _ci.getProperty(quad[1]);
		// A non-reflexive owl:sameAs statement goes only to the sameAs reasoner and returns here,
		// so no subproperty or other property rule sees it. A statement such as (a sameAs a) falls
		// through to the ordinary rules.
		if (quad[1].equals(OWL.SAMEAS) && _run[RULES.get(OWL.SAMEAS)] && _runsameas){
			if (_sar != null)
				if (!quad[0].equals(quad[2])){
					_sar.addStatement(quad);
					return;
				}
		}
		
		if (p == null)
			return;
		
		TreeSet<Property> sps = null;
		
		// Each super-property q turns (s p o) into (s q o) under the subPropertyOf context.
		int rule = RULES.get(RDFS.SUBPROPERTYOF);
		if (_run[rule]){
			sps = p.getSuperProperties();
			if (sps != null)
				for (Property sp : sps){
					Node n = sp.getURI();
					if (n != null){
						Node[] na = {quad[0], n, quad[2], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 4, done);
					}
				}
		}
		
		// Equivalent properties are handled like super-properties with counter 5. The
		// in-equivalent list below shares the equivalentProperty switch and context but counts
		// under 6.
		rule = RULES.get(OWL.EQUIVALENTPROPERTY);
		
		if (_run[rule]){
			sps = p.getEquivalentProperties();
			if (sps != null)
				for (Property sp : sps){
					Node n = sp.getURI();
					if (n != null){
						Node[] na = {quad[0], n, quad[2], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 5, done);
					}
				}
		}
		
		if (_run[rule] && CONSIDER_PRED_BNODES){
			sps = p.getInEquivalentProperties();
			if (sps != null)
				for (Property sp : sps){
					Node n = sp.getURI();
					if (n != null){
						Node[] na = {quad[0], n, quad[2], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 6, done);
					}
				}
		}
		
		rule = RULES.get(OWL.TRANSITIVEPROPERTY);
		int srule = RULES.get(OWL.SYMMETRICPROPERTY);
		// Statements produced by the transitive join are not queued again. A symmetric transitive
		// property sends its statements to the symmetric transitive reasoner, except those
		// produced by the symmetric rule, which go to the plain transitive reasoner.
		if (p.isTransitive() && _run[rule] && !_scanonly){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else if (quad.length == 3 || !quad[3].equals(PRIMITIVES_CONTEXT[rule]))
				if (p.isSymmetric() && _run[srule] && 
						(quad.length == 3 || !quad[3].equals(PRIMITIVES_CONTEXT[srule]))){
					_symtransr.addStatement(quad);
				} else {
					_transr.addStatement(quad);
				}
		}
		

		// Mirrors (s p o) into (o p s) tagged with the symmetric context. Statements already
		// carrying that context are not mirrored again.
		if (p.isSymmetric() && _run[srule]){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else if (quad.length == 3 || !quad[3].equals(PRIMITIVES_CONTEXT[srule])){
				// The mirrored quad keeps the same predicate, and mirroring it again gives back
				// the original triple. That triple is already in _done, so the recursion
				// through handleNewQuad stops after one step.
				Node[] na = getSymmetricQuad(quad);
				na[3] = PRIMITIVES_CONTEXT[srule];
				handleNewQuad(na, 11, done);
			}
		}
		

		
		rule = RULES.get(OWL.INVERSEOF);

		// Each declared inverse q turns (s p o) into (o q s), counter 7. The in-inverse list below
		// does the same with counter 8 and has no blank-node test.
		if ((p.getInversesOf() != null && p.getInversesOf().size() != 0) &&
				(_run[rule])){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else {
				for (Property inv : p.getInversesOf()){
					if ((inv.getURI() instanceof BNode && CONSIDER_PRED_BNODES) ||
							!(inv.getURI() instanceof BNode)){
						Node[] na = {quad[2], inv.getURI(), quad[0], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 7, done);
					}
				}
			}
		}
		
		if ((p.getInInversesOf() != null && p.getInInversesOf().size() != 0) &&
				(_run[rule])){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else {
				for (Property inv : p.getInInversesOf()){
					Node[] na = {quad[2], inv.getURI(), quad[0], PRIMITIVES_CONTEXT[rule]};
					handleNewQuad(na, 8, done);
				}
			}
		}
		
		// Each domain class types the subject (counter 9), and each range class below types the
		// object (counter 10).
		rule = RULES.get(RDFS.DOMAIN);
		if ((p.getDomains() != null && p.getDomains().size() != 0) &&
				(_run[rule])){
			for (Class c : p.getDomains()){
				Node n = c.getURI();
				if (n != null){
					Node[] na = {quad[0], RDF.TYPE, n, PRIMITIVES_CONTEXT[rule]};
					handleNewQuad(na, 9, done);
				}
			}
		}
		
		rule = RULES.get(RDFS.RANGE);
		if ((p.getRanges() != null && p.getRanges().size() != 0)){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else if (_run[rule]){
				for (Class c : p.getRanges()){
					Node n = c.getURI();
					if (n != null){
						Node[] na = {quad[2], RDF.TYPE, n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 10, done);
					}
				}
			}
		}
		
		rule = RULES.get(OWL.HASVALUE);
		// A hasValue restriction matches only when the object equals its value. Example: for a
		// restriction R on p with value v, (s p v) yields (s type R), while (s p w) yields
		// nothing.
		if (p.getHasValue() != null && p.getHasValue().size() > 0 &&
				_run[rule]){
			for (HasValue hv : p.getHasValue()){
				if (hv.getValue().equals(quad[2])){
					Node n = hv.getSubjectClass().getURI();
					
					if (n != null){
						Node[] na = {quad[0],RDF.TYPE,n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 12, done);
					}
				}
			}
		}
		
		// The inverse functional test checks the subject for a literal, and the functional test
		// checks the object. Both reasoners exist only when not scan-only and sameAs is on, the
		// same conditions checked here.
		rule = RULES.get(OWL.INVERSEFUNCTIONALPROPERTY);
		if (p.isInverseFunctional() && _run[rule]){
			if (quad[0] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else if (!_scanonly && _runsameas)
				_invfunr.addStatement(quad);
		}
		
		rule = RULES.get(OWL.FUNCTIONALPROPERTY);
		if (p.isFunctional() && _run[rule]){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else if (!_scanonly && _runsameas)
				_funr.addStatement(quad);
		}
		
		int maxcrule = RULES.get(OWL.MAXCARDINALITY);
		int crule = RULES.get(OWL.CARDINALITY);
		int mincrule = RULES.get(OWL.MINCARDINALITY);
		// For each restriction on p, max 1 or exactly 1 queues the statement for the cardinality
		// reasoner and moves to the next restriction. So a restriction with both max 1 and min 1
		// yields no minCardinality type when queued. In scan-only mode those branches are skipped
		// and min 1 is still tested.
		if (p.getCardinalities() != null && p.getCardinalities().size() > 0){
			TreeSet<Cardinality> cards = p.getCardinalities();
			for (Cardinality c : cards){
				if (c.getMaxCardinality() == 1 && 
						_run[maxcrule] && !_scanonly && _runsameas){
					if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
						;
					else {
						_cardr.addStatement(quad);
						continue; //don't test for other conditions!
					}
				} 
				if (c.getCardinality() == 1 && 
						_run[crule] && !_scanonly && _runsameas){
					if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
						;
					else {
						_cardr.addStatement(quad);
						continue; //don't test for other conditions!
					}
				} 
				if (c.getMinCardinality() == 1 && _run[mincrule]){
					Node[] na = {quad[0],RDF.TYPE,c.getSubjectClass().getURI(), PRIMITIVES_CONTEXT[mincrule]};
					handleNewQuad(na, 15, done);
				}
			}
		}
		
		rule = RULES.get(OWL.ALLVALUESFROM);
		// The statement is only queued here; results come when closeJoinRules runs the reasoner.
		if (p.getAllValuesFrom() != null && !_scanonly &&
				p.getAllValuesFrom().size() > 0 && _run[rule]){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else {
				_avfr.addStatement(quad);
			}
		}
		
		rule = RULES.get(OWL.SOMEVALUESFROM);
		if (p.getSomeValuesFrom() != null && !_scanonly &&
				p.getSomeValuesFrom().size() > 0 && _run[rule]){
			if (quad[2] instanceof Literal && !CONSIDER_SUBJ_LITERALS)
				;
			else {
				_svfr.addStatement(quad);
			}
		}
	}
	
	/**
	 * True when the triple of na, ignoring its context, is already recorded in _done.
	 */
	private boolean done(Node[] na){
		return _done.contains(Reasoner.getTriple(na));
	}
	
	/**
	 * Returns a new four-node array with subject and object swapped and predicate and context
	 * kept. quad needs at least four nodes and is not changed; the symmetric rule overwrites the
	 * context afterwards.
	 */
	public static Node[] getSymmetricQuad(Node[] quad){
		Node[] sym = new Node[4];
		sym[0] = quad[2];
		sym[1] = quad[1];
		sym[2] = quad[0];
		sym[3] = quad[3];
		return sym;
	}
	
	private void performClassInference(Node[] quad, TreeSet<Node[]> done) throws IOException {
		// An object that the concept index does not know as a class yields no derivations.
		Class c = _ci.getClass(quad[2]);
		if (c == null)
			return;
		
		TreeSet<Class> ecs = null;
		
		// Equivalent and in-equivalent classes both keep the subject and rdf:type and swap in the
		// class, counters 2 and 3, under the equivalentClass switch and context.
		int rule = RULES.get(OWL.EQUIVALENTCLASS);
		
		if (_run[rule]){
			ecs = c.getEquivalentClasses();
			if (ecs != null)
				for (Class ec : ecs){
					Node n = ec.getURI();
					if (n != null){
						Node[] na = {quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 2, done);
					}
				}
		}
		
		if (_run[rule] && CONSIDER_PRED_BNODES){
			ecs = c.getInEquivalentClasses();
			if (ecs != null)
				for (Class ec : ecs){
					Node n = ec.getURI();
					if (n != null){
						Node[] na = {quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 3, done);
					}
				}
		}
		
		// Superclasses give (s type D) for each D, counter 1. Example: with C subClassOf D and D
		// subClassOf E, (x type C) gives (x type D), whose own expansion gives (x type E), all in
		// the same output set.
		rule = RULES.get(RDFS.SUBCLASSOF);
		if (_run[rule]){
			ecs = c.getSuperClasses();
			if (ecs != null)
				for (Class ec : ecs){
					Node n = ec.getURI();
					if (n != null){
						Node[] na = {quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 1, done);
					}
				}
		}
		
		
		
		// For each hasValue restriction tied to c, membership yields (s onProperty value), counter
		// 13. The restriction class URI is only used to skip restrictions that have none.
		rule = RULES.get(OWL.HASVALUE);
		if (c.getHasValues() != null && c.getHasValues().size() > 0 &&
				_run[rule]){
			for (HasValue hv : c.getHasValues()){
				Node n = hv.getSubjectClass().getURI();
				if (n != null){
					Node[] na = {quad[0],hv.getOnProperty().getURI(),hv.getValue(), PRIMITIVES_CONTEXT[rule]};
					handleNewQuad(na, 13, done);
				}
			}
		}
		
		// Each union that has c as a member gives (s type U) for the union class U, counter 14.
		rule = RULES.get(OWL.UNIONOF);
		
		if (_run[rule]){
			ArrayList<Set<Class>> unions = c.getInUnions();
			if (unions != null)
				for (Set<Class> u : unions){
					Node n = u.getSubjectClass().getURI();
					if (n != null){
						Node[] na = {quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 14, done);
					}
				}
		}
		
		// A one-member intersection is satisfied by membership in c alone (counter 19). Larger
		// ones also need the other members, so the statement is queued for the intersection
		// reasoner once per such intersection, unless the intersection rule itself produced it.
		rule = RULES.get(OWL.INTERSECTIONOF);
		if (_run[rule]){
			ArrayList<Set<Class>> ints = c.getInIntersections();
			if (ints != null)
				for (Set<Class> i : ints){
					if (i.getElements().size() == 1){
						Node[] na = {quad[0], quad[1], i.getSubjectClass().getURI(), PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 19, done);
					} else if (!quad[3].equals(PRIMITIVES_CONTEXT[rule])){
						if (!_scanonly)
							_interr.addStatement(quad);
					}
				}
		}
		
		// When c itself is an intersection, membership types the subject with every member class,
		// counter 17.
		if (_run[rule]){
			ArrayList<Set<Class>> ints = c.getIntersection();
			if (ints != null)
				for (Set<Class> i : ints){
					ecs = i.getElements();
					for (Class ec : ecs){
						Node n = ec.getURI();
						if (n != null){
							Node[] na = {quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
							handleNewQuad(na, 17, done);
						}
					}
				}
		}

		rule = RULES.get(OWL.SOMEVALUESFROM);
		if (_run[rule] && !_scanonly && c.getInSomeValuesFrom() != null && 
				c.getInSomeValuesFrom().size() > 0){
			_svfr.addStatement(quad);
		}
		
		// The statement is queued for the cardinality reasoner at most once, at the first
		// restriction with max 1 or exactly 1 whose switch is on.
		int maxcrule = RULES.get(OWL.MAXCARDINALITY);
		int crule = RULES.get(OWL.CARDINALITY);
		if (c.getCardinality() != null && !_scanonly && _runsameas &&
				c.getCardinality().size() > 0){
			for (Cardinality card : c.getCardinality()){
				if (card.getMaxCardinality() == 1 && _run[maxcrule]){
					_cardr.addStatement(quad);
					break; //don't test for other conditions!
				}
				if (card.getCardinality() == 1 && _run[crule]){
					_cardr.addStatement(quad);
					break; //don't test for other conditions!
				}
			}
		}
		
		rule = RULES.get(OWL.ALLVALUESFROM);
		if (_run[rule] && !_scanonly && c.getAllValuesFrom() != null
				&& c.getAllValuesFrom().size() > 0){
			_avfr.addStatement(quad);
		}
	}

	/**
	 * Every call counts toward the rule statistic, even when the quad turns out to be a duplicate.
	 * The rule argument is a statistics counter id, not a RULES index: subPropertyOf passes 4 here
	 * while its RULES index is 1. With duplicates off, a quad is added to the output set only when
	 * its triple is not yet in _done. With duplicates on, every derived quad is added first.
	 * Recursion ends because performInference records each triple before it expands the
	 * triple.
	 */
	private void handleNewQuad(Node[] na, int rule, TreeSet<Node[]> done) throws IOException {
		// Example with duplicates on: when (x type D) is reached a second time through another
		// subclass path, its quad still enters the output set, but done finds its triple and it is
		// not expanded again.
		_stats.incrementRule(rule);
		
		// duplicate guard
		if (_writeDuplicateTriples)
			done.add(na);
		
		//look to see if it has been dealt with previously
		if (!done(na)){
			//put here for inferred duplicate
			if (!_writeDuplicateTriples)
				done.add(na);
			performInference(na, done);
		} 
	}
	
	/**
	 * Hashes positions 0 to 2 only, so quads that differ only in context get the same value.
	 */
	public static int getTripleHashCode(Node... stmt){
		return Nodes.hashCode(stmt,0,3);
	}
	
	private void closeJoinRules() throws IOException, ParseException {
		
		// Returns at once when no join reasoner other than sameAs exists. The symmetric transitive
		// reasoner exists only with the transitive one, so it needs no test.
		if (_invfunr == null && _funr == null && _cardr == null && _transr == null &&
			_interr == null && _avfr == null && _svfr == null){
			return;
		}
		
		// done ends the outer fixpoint loop, and doall forces every join reasoner to rerun, not
		// just those with new input. saiter counts inner sameAs passes across all rounds and is
		// never reset.
		boolean done = false;
		boolean doall = false;
		int saiter = 0;
		
		_odrm.printStats();
		
		while (!done){
			
			// The inner loop runs only when a sameAs reasoner exists, which is why _sar is used
			// there without null checks.
			boolean donesa = ( _sar == null );
			
			// A sameAs change with consolidation on makes this round rerun every join reasoner.
			doall = (_sar != null && _runcon && _sar.hasChanged());
			
			// Reused by every phase for timing and result counts.
			long b4 = 0, after = 0, count = 0;
			
			while (!donesa){
				_ci.unload();
				
				// Each sameAs-producing reasoner runs when doall is set or it has new statements.
				if (_invfunr != null &&
						(doall || _invfunr.hasChanged())){
					System.err.println("Performing inverse functional property reasoning...");
					System.out.println("Performing inverse functional property reasoning...");
					b4 = System.currentTimeMillis();
					Iterator<Node[]> sameas;
					
					// The first inner pass ever gets no sameAs index; later passes get the current
					// one when consolidation is on.
					if (saiter!=0 && _sar != null && _runcon && _sar.getSameAsIndex() != null){
						NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
						sameas = _invfunr.performReasoning(san);
						san.close();
					} else {
						sameas = _invfunr.performReasoning(null);	
					}
					
					
					System.err.println("...done!");
					after = System.currentTimeMillis();
					System.out.println("Performing inverse functional property reasoning took "+(after-b4));
					count = 0;
					// Every result is passed to the sameAs reasoner, whose change flag decides
					// whether the inner loop repeats.
					while (sameas.hasNext()){
						count++;
						_sar.addStatement(sameas.next());
					}

					System.out.println("Reasoning on "+count+" inverse functional property results took "+
							(System.currentTimeMillis() - after));
					
					_stats.incrementRule(22, count);
					
					_odrm.printStats();
				}
				
				if (_funr != null && (doall || _funr.hasChanged())){
					System.err.println("Performing functional property reasoning...");
					System.out.println("Performing functional property reasoning...");
					b4 = System.currentTimeMillis();
					Iterator<Node[]> sameas;
					
					if (saiter!=0 && _sar != null && _runcon && _sar.getSameAsIndex() != null){
						NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
						sameas = _funr.performReasoning(san);
						san.close();
					} else {
						sameas = _funr.performReasoning(null);	
					}
					
					System.err.println("...done!");
					after = System.currentTimeMillis();
					System.out.println("Performing functional property reasoning took "+(after-b4));
					count = 0;
					while (sameas.hasNext()){
						count++;
						_sar.addStatement(sameas.next());
					}
	
					System.out.println("Reasoning on "+count+" functional property results took "+
							(System.currentTimeMillis() - after));
					
					_stats.incrementRule(21, count);
					
					_odrm.printStats();
				}
				
				if (_cardr != null && (doall || _cardr.hasChanged())){
					System.err.println("Performing max cardinality reasoning...");
					System.out.println("Performing max cardinality reasoning...");
					b4 = System.currentTimeMillis();
					Iterator<Node[]> sameas;
					
					if (saiter!=0 && _sar != null  && _runcon && _sar.getSameAsIndex() != null){
						NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
						sameas = _cardr.performReasoning(san);
						san.close();
					} else {
						sameas = _cardr.performReasoning(null);	
					}
					
					System.err.println("...done!");
					after = System.currentTimeMillis();
					System.out.println("Performing max cardinality reasoning took "+(after-b4));
					count = 0;
					while (sameas.hasNext()){
						count++;
						_sar.addStatement(sameas.next());
					}
	
					System.out.println("Reasoning on "+count+" max cardinality results took "+
							(System.currentTimeMillis() - after));
					
					// The cardinality reasoner keeps its own counts for exact and max cardinality,
					// recorded under counters 18 and 20.
					_stats.incrementRule(18, _cardr.getCardRuleCount());
					_stats.incrementRule(20, _cardr.getMaxCardRuleCount());
					
					_odrm.printStats();
				}
					
				//if there has been an iteration of rules that uses sameas add in the others too
				doall = doall || _sar.hasChanged();
				// The inner loop repeats until a pass leaves the sameAs reasoner unchanged.
				// Example: pass 1 finds new sameAs pairs, pass 2 reruns all three reasoners with
				// doall and finds none, and the loop ends after pass 2.
				donesa = !_sar.hasChanged();
				
				_sar.resetHasChangedFlag();
				
				saiter++;
			}
			
			//reset all has changed to false
			if (_invfunr != null)
				_invfunr.resetHasChangedFlag();
			if (_funr != null) 
				_funr.resetHasChangedFlag();
			if (_cardr != null) 
				_cardr.resetHasChangedFlag();
			if (_sar != null) 
				_sar.resetHasChangedFlag();
			
			_ci.unload();
			
			// The inverse functional, functional, cardinality and sameAs flags were just cleared,
			// so only statements queued by the reasoners below can start another round. Unlike the
			// inner loop, the sameAs index is passed here from the first round on.
			if (_transr != null && (doall || _transr.hasChanged())){
				System.err.println("Performing transitive reasoning...");
				System.out.println("Performing transitive reasoning...");
				b4 = System.currentTimeMillis();
				Iterator<Node[]> results; 
				if (_sar != null && _runcon && _sar.getSameAsIndex() != null){
					NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
					results = _transr.performReasoning(san);
					san.close();
				} else {
					results = _transr.performReasoning(null);	
				}
				
				// The flag is cleared before the results are drained. Draining runs
				// performInference, which may queue statements back into this or other reasoners
				// and set their flags again, and that drives another round.
				_transr.resetHasChangedFlag();
				System.err.println("...done!");
				after = System.currentTimeMillis();
				System.out.println("Performing transitive reasoning took "+(after-b4));
				count = 0;
				while (results.hasNext()){
					count++;
					Node[] quad = results.next();
					// Each result gets its own output set, so it is written together with
					// everything it implies. It is written even when its triple was expanded
					// earlier, in which case only the expansion is skipped. _done is not reset in
					// this method.
					TreeSet<Node[]> infer = new TreeSet<Node[]>(
							NodeComparator.NC);
					infer.add(quad);
					performInference(quad, infer);
					writeStmts(infer);
				}
				
				System.out.println("Reasoning on "+count+" transitive results took "+
						(System.currentTimeMillis() - after));
				
				_stats.incrementRule(23, count);
				
				_odrm.printStats();
			}
			
			if (_symtransr != null && (doall || _symtransr.hasChanged())){
				System.err.println("Performing symmetric transitive reasoning...");
				System.out.println("Performing symmetric transitive reasoning...");
				b4 = System.currentTimeMillis();
				Iterator<Node[]> results; 
				if (_sar != null && _runcon && _sar.getSameAsIndex() != null){
					NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
					results = _symtransr.performReasoning(san);
					san.close();
				} else {
					results = _symtransr.performReasoning(null);	
				}
				
				_symtransr.resetHasChangedFlag();
				System.err.println("...done!");
				after = System.currentTimeMillis();
				System.out.println("Performing symmetric transitive reasoning took "+(after-b4));
				count = 0;
				while (results.hasNext()){
					count++;
					Node[] quad = results.next();
					TreeSet<Node[]> infer = new TreeSet<Node[]>(
							NodeComparator.NC);
					infer.add(quad);
					performInference(quad, infer);
					writeStmts(infer);
				}
				
				System.out.println("Reasoning on "+count+" symmetric transitive results took "+
						(System.currentTimeMillis() - after));
				
				// Transitive and symmetric transitive results share counter 23.
				_stats.incrementRule(23, count);
				
				_odrm.printStats();
			}
			
			if (_interr != null && (doall || _interr.hasChanged())){
				System.err.println("Performing intersection of reasoning...");
				System.out.println("Performing intersection of reasoning...");

				b4 = System.currentTimeMillis();
				Iterator<Node[]> results;
				if (_sar != null && _runcon && _sar.getSameAsIndex() != null){
					NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
					results = _interr.performReasoning(san);
					san.close();
				} else {
					results = _interr.performReasoning(null);	
				}
				_interr.resetHasChangedFlag();
				System.err.println("...done!");
				after = System.currentTimeMillis();
				System.out.println("Performing intersection of reasoning took "+(after-b4));
				count = 0;
				while (results.hasNext()){
					count++;
					Node[] quad = results.next();
					
					TreeSet<Node[]> infer = new TreeSet<Node[]>(
							NodeComparator.NC);
					infer.add(quad);
					performInference(quad, infer);
					writeStmts(infer);
				}
				
				System.out.println("Reasoning on "+count+" intersection of results took "+
						(System.currentTimeMillis() - after));
				
				// Counter 19 is also the one used for one-member intersections during the scan.
				_stats.incrementRule(19, count);
				
				_odrm.printStats();
			}
			
			_ci.unload();
			
			if (_svfr != null && (doall || _svfr.hasChanged())){
				System.err.println("Performing some values from reasoning...");
				System.out.println("Performing some values from reasoning...");
				b4 = System.currentTimeMillis();
				Iterator<Node[]> results; 
				if (_sar != null && _runcon && _sar.getSameAsIndex() != null){
					NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
					results = _svfr.performReasoning(san);
					san.close();
				} else {
					results = _svfr.performReasoning(null);	
				}
				
				_svfr.resetHasChangedFlag();
				System.err.println("...done!");
				after = System.currentTimeMillis();
				System.out.println("Performing some values from reasoning took "+(after-b4));
				count = 0;
				while (results.hasNext()){
					count++;
					Node[] quad = results.next();
					
					TreeSet<Node[]> infer = new TreeSet<Node[]>(
							NodeComparator.NC);
					infer.add(quad);
					performInference(quad, infer);
					writeStmts(infer);
				}
				
				System.out.println("Reasoning on "+count+" some values results took "+
						(System.currentTimeMillis() - after));
				
				_stats.incrementRule(24, count);
				
				_odrm.printStats();
			}
			
			_ci.unload();
			
			if (_avfr != null && (doall || _avfr.hasChanged())){
				System.err.println("Performing all values from reasoning...");
				System.out.println("Performing all values from reasoning...");
				b4 = System.currentTimeMillis();
				Iterator<Node[]> results; 
				if (_sar != null && _runcon && _sar.getSameAsIndex() != null){
					NodeBlockInputStream san = new NodeBlockInputStream(_sar.getSameAsIndex());
					results = _avfr.performReasoning(san);
					san.close();
				} else {
					results = _avfr.performReasoning(null);	
				}
				_avfr.resetHasChangedFlag();
				System.err.println("...done!");
				after = System.currentTimeMillis();
				System.out.println("Performing all values from reasoning took "+(after-b4));
				count = 0;
				while (results.hasNext()){
					count++;
					Node[] quad = results.next();
					TreeSet<Node[]> infer = new TreeSet<Node[]>(
							NodeComparator.NC);
					infer.add(quad);
					performInference(quad, infer);
					writeStmts(infer);
				}
				
				System.out.println("Reasoning on "+count+" all values results took "+
						(System.currentTimeMillis() - after));
				
				_stats.incrementRule(25, count);
				
				_odrm.printStats();
			}
			
			// The loop ends after a round in which no reasoner's change flag was set again by the
			// statements queued while results were drained.
			done = ( 
					( _invfunr == null || !_invfunr.hasChanged() ) &&
					( _funr == null || !_funr.hasChanged() ) &&
					( _cardr == null || !_cardr.hasChanged() ) &&
					( _transr == null || !_transr.hasChanged() ) &&
					( _interr == null || !_interr.hasChanged() ) &&
					( _avfr == null || !_avfr.hasChanged() ) &&
					( _svfr == null || !_svfr.hasChanged() ) &&
					( _symtransr == null || !_symtransr.hasChanged() ) &&
					( _sar==null || !_sar.hasChanged() )
					);
		}
		
		_ci.unload();
	}

	private void writeStmts(TreeSet<Node[]> stmts) throws IOException{
		for (Node[] n : stmts){
			writeStmt(n);	
		}
	}
	
	/**
	 * Statements with a literal subject are dropped. Others are written and counted when the
	 * predicate is rdf:type or a Resource, and dropped otherwise.
	 */
	private void writeStmt(Node[] n) throws IOException{
		if (n[0] instanceof Literal)
			return;

		if (n[1].equals(RDF.TYPE)){
			_inferred.write(n);
			_infer++;
		} else if (n[1] instanceof Resource){
			_inferred.write(n);
			_infer++;
		}

	}
	/**
	 * Returns q itself when it has three or fewer nodes, otherwise a new array of its first three,
	 * so _done entries never include a context.
	 */
	private static Node[] getTriple(Node[] q){
		if (q.length <= 3)
			return q;
		else
			return new Node[]{q[0], q[1], q[2]};
	}
	
	
	/**
	 * Returns t unchanged for four nodes and null for any length other than three or four. A
	 * three-node t gets a new four-node copy whose context is CONTEXT_INPUT.
	 */
	private static Node[] padTriple(Node[] t){
		if (t.length == 4)
			return t;
		if (t.length != 3)
			return null;
		Node[] q = new Node[4];
		System.arraycopy(t, 0, q, 0, t.length);
		q[3] = CONTEXT_INPUT;
		return q;
	}
}
