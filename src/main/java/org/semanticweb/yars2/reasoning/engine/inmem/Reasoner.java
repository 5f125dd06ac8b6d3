/*
 * Forward-chains RDFS and OWL rules over an in-memory sorted set of quads. It uses a ConceptIndex
 * built from schema triples to look up the class or property each statement mentions. The public
 * performReasoning first emits oneOf memberships taken straight from the index, then feeds every
 * input statement to getInferredQuads. Each statement is deduplicated on its triple and routed to
 * class inference for rdf:type or to property inference otherwise. Every conclusion goes through
 * handleNewQuad, which stores it and recurses on it, and rules that need two facts keep partial
 * matches in per-node Edges maps that sameAs merging folds onto a pivot node.
 */
package org.semanticweb.yars2.reasoning.engine.inmem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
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
import org.semanticweb.yars2.reasoning.engine.Stats;
import org.semanticweb.yars2.reasoning.engine.ji.join.SameAsIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndex;
import org.semanticweb.yars2.reasoning.model.ConceptIndexFactory;
import org.semanticweb.yars2.reasoning.model.concepts.Cardinality;
import org.semanticweb.yars2.reasoning.model.concepts.HasValue;
import org.semanticweb.yars2.reasoning.model.concepts.Individual;
import org.semanticweb.yars2.reasoning.model.concepts.Property;
import org.semanticweb.yars2.reasoning.model.concepts.Set;
import org.semanticweb.yars2.reasoning.model.concepts.XValuesFrom;

/**
 * Holds the state of one reasoning run: the input set, the done set, the inferred output and the
 * join maps. Nothing resets the done set or the maps, so an instance is set up for a single pass.
 */
public class Reasoner {
	/**
	 * Schema lookup; when getClass or getProperty returns null for a statement's class or
	 * predicate, that statement produces no inference.
	 */
	private ConceptIndex _ci;
	
	/**
	 * Compile-time switches. Because CONSIDER_SUBJ_LITERALS and CONSIDER_PRED_BNODES are true,
	 * every literal-object and blank-node-predicate guard below passes.
	 */
	public static final boolean PERSISTANT_SAMEAS = true,
	CONSIDER_SUBJ_LITERALS = true,
	CONSIDER_PRED_BNODES = true;
	/**
	 * Base namespace; rule contexts, the input context and the inverse context are all formed by
	 * appending a name to it.
	 */
	public static final String  CONTEXT_STR = "http://sw.deri.org/2008/02/reasoning/spec#",
	CONTEXT_INV_STR = CONTEXT_STR+"inv";
	public static final Resource CONTEXT = new Resource(CONTEXT_STR);
	
	/**
	 * Suffixes appended to predicate URIs to build the resource constants that follow.
	 */
	public static final String NA_OBJ = "_nao", 
	NA_SUBJ = "_nas", 
	NA_BOTH = "_nab";
	/**
	 * Each constant is an RDF or OWL predicate's URI string with one of the suffixes above
	 * appended, e.g. owl:inverseOf followed by NA_SUBJ.
	 */
	public static final Resource RDF_FIRST_NA_OBJ = new Resource(RDF.FIRST.toString() + NA_OBJ),
	OWL_SOME_VALUES_FROM_NA_OBJ = new Resource(OWL.SOMEVALUESFROM.toString() + Reasoner.NA_OBJ), 
	OWL_ONPROPERTY_NA_OBJ = new Resource(OWL.ONPROPERTY.toString() + Reasoner.NA_OBJ),
	OWL_EQUIVALENTCLASS_NA_SUBJ = new Resource(OWL.EQUIVALENTCLASS.toString() + Reasoner.NA_SUBJ),
	OWL_EQUIVALENTCLASS_NA_OBJ = new Resource(OWL.EQUIVALENTCLASS.toString() + Reasoner.NA_OBJ),
	OWL_EQUIVALENTPROPERTY_NA_SUBJ = new Resource(OWL.EQUIVALENTPROPERTY.toString() + Reasoner.NA_SUBJ),
	OWL_EQUIVALENTPROPERTY_NA_OBJ = new Resource(OWL.EQUIVALENTPROPERTY.toString() + Reasoner.NA_OBJ),
	OWL_INVERSEOF_NA_SUBJ = new Resource(OWL.INVERSEOF.toString()  + Reasoner.NA_SUBJ),
	OWL_INVERSEOF_NA_OBJ = new Resource(OWL.INVERSEOF.toString() + Reasoner.NA_OBJ);
	
	public static final boolean PRINT_SUBJ_LITERALS = false,
	PRINT_BNODE_TYPES = true,
	PRINT_BNODE_PREDS = false,
	PRINT_BNODE_LITERALS = false,
	PRINT_TYPE_OWL_THING = true,
	PRINT_TYPE_RDFS_RESOURCE = true;
	
	//stats
	private long _infer = 0L;
	
	
	/**
	 * Context that padTriple gives to three-element input statements, so that they differ from
	 * quads carrying a rule context.
	 */
	public static final Resource CONTEXT_INPUT = new Resource(CONTEXT.toString() + "input/");
	
	/**
	 * Output of writeStmt. It holds the stored arrays themselves, and consolidate replaces the
	 * whole set.
	 */
	private TreeSet<Node[]> _inferred;
	/**
	 * The caller's set, kept by reference and iterated by performReasoning; consolidate(false)
	 * drains it and swaps in a rewritten set.
	 */
	private TreeSet<Node[]> _input;
	/**
	 * Triples, with context stripped, that have already been expanded. This set is what stops the
	 * recursion through handleNewQuad, since each triple is expanded at most once.
	 */
	private TreeSet<Node[]> _done;
	
	//data
	private HashMap<Node, Edges> _ifps = new HashMap<Node, Edges>(); 
	/**
	 * Join state, one Edges per node. _ifps is keyed by object, with property -> subjects. _fps is
	 * keyed by subject, with property -> objects.
	 */
	private HashMap<Node, Edges> _fps = new HashMap<Node, Edges>();
	/**
	 * Keyed by subject; holds every class asserted for it that went through
	 * handleIntersectionStmt.
	 */
	private HashMap<Node, Edges> _inter = new HashMap<Node, Edges>();
	/**
	 * Keyed by the object node: its classes, plus property -> subjects that point at it.
	 */
	private HashMap<Node, Edges> _svf = new HashMap<Node, Edges>();
	/**
	 * Keyed by subject: its classes, plus property -> objects it points at.
	 */
	private HashMap<Node, Edges> _avf = new HashMap<Node, Edges>();
	/**
	 * _card and _maxcard are both keyed by subject, and handleCardinalityStmt always updates the
	 * two together.
	 */
	private HashMap<Node, Edges> _card = new HashMap<Node, Edges>();
	private HashMap<Node, Edges> _maxcard = new HashMap<Node, Edges>();
	
	
	//output options/modes
	private SameAsIndex _sai = new SameAsIndex();
	/**
	 * When true, handleNewQuad writes every derived quad before the done check, so repeated
	 * derivations also reach writeStmt. When false, only first derivations are written.
	 */
	private boolean _writeDuplicateTriples = false;
	
	//stats
	public Stats _stats;
	
	//config
	private boolean _runsameas = true;
	
	//supported rules
	public static final Resource[] PRIMITIVES_SUPPORTED = new Resource[]{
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
		OWL.ONEOF,
	};
	/**
	 * Parallel to PRIMITIVES_SUPPORTED: entry i is the context stamped on quads made by the rule
	 * at index i. Both arrays must keep the same order and length.
	 */
	public static final Resource[] PRIMITIVES_CONTEXT = new Resource[]{
		new Resource(CONTEXT_STR + "rdfs_subClassOf"),
		new Resource(CONTEXT_STR + "rdfs_subPropertyOf"),
		new Resource(CONTEXT_STR + "rdfs_domain"),
		new Resource(CONTEXT_STR + "rdfs_range"),
		new Resource(CONTEXT_STR + "owl_equivalentClass"),
		new Resource(CONTEXT_STR + "owl_cardinality"),
		new Resource(CONTEXT_STR + "owl_maxCardinality"),
		new Resource(CONTEXT_STR + "owl_minCardinality"),
		new Resource(CONTEXT_STR + "owl_someValuesFrom"),
		new Resource(CONTEXT_STR + "owl_allValuesFrom"),
		new Resource(CONTEXT_STR + "owl_hasValue"),
		new Resource(CONTEXT_STR + "owl_unionOf"),
		new Resource(CONTEXT_STR + "owl_intersectionOf"),
		new Resource(CONTEXT_STR + "owl_sameAs"),
		new Resource(CONTEXT_STR + "owl_inverseOf"),
		new Resource(CONTEXT_STR + "owl_SymmetricProperty"),
		new Resource(CONTEXT_STR + "owl_TransitiveProperty"),
		new Resource(CONTEXT_STR + "owl_equivalentProperty"),
		new Resource(CONTEXT_STR + "owl_FunctionalProperty"),
		new Resource(CONTEXT_STR + "owl_InverseFunctionalProperty"),
		new Resource(CONTEXT_STR + "owl_oneOf"),
	};
	
	
	/**
	 * Maps each supported primitive to its array index. That index selects both its _run flag and
	 * its PRIMITIVES_CONTEXT entry.
	 */
	public static final Hashtable<Resource,Integer> RULES = new Hashtable<Resource,Integer>();
	static{
		for (int i = 0; i < PRIMITIVES_SUPPORTED.length; i++){
			RULES.put(PRIMITIVES_SUPPORTED[i], Integer.valueOf(i));
		}
	}
	
	//all rules are turned on by default
	private boolean[] _run;
	{
		// The instance initializer runs before the constructor body, so every rule starts enabled;
		// the array length follows PRIMITIVES_SUPPORTED.
		_run = new boolean[PRIMITIVES_SUPPORTED.length];
		for(int i = 0; i < _run.length; i++){
			_run[i] = true;
		}
	}
	
	/**
	 * The ConceptIndex must already be built from the schema, as main does with
	 * ConceptIndexFactory. The done and inferred sets start empty and use NodeComparator.NC for
	 * ordering.
	 */
	public Reasoner(TreeSet<Node[]> data, ConceptIndex ci){
		_done = new TreeSet<Node[]>(NodeComparator.NC);
		
		_ci = ci;
		
		_stats = new Stats();
		
		_input = data;
		this._inferred = new TreeSet<Node[]>(NodeComparator.NC);
	}
	
	
	/**
	 * By default duplicate triples are not represented in output.
	 * @param write
	 * @return the old setting
	 */
	public boolean setWriteDuplicateTriples(boolean write){
		// Only affects statements handled after the call, so it has to be set before
		// performReasoning.
		boolean temp = _writeDuplicateTriples;
		this._writeDuplicateTriples = write;
		
		return temp;
	}
	
	/**
	 * By default, no rule is excluded.
	 * @param primitive
	 * @return the previous setting
	 */
	public boolean turnOffRule(Resource primitive){
		// An unsupported primitive gives null from RULES.get, and unboxing that null into int
		// throws a NullPointerException.
		int index = RULES.get(primitive);
		
		Boolean old = this._run[index];
		
		if(old==null) throw new IllegalArgumentException(primitive + " not a supported primitive of this reasoning engine!");
		
		// Disabling applies only to statements processed afterwards; quads already derived stay in
		// the output.
		this._run[index] = false;
		
		return old;
	}
	/**
	 * Same lookup and same behaviour on an unsupported primitive as turnOffRule, but it sets the
	 * flag.
	 */
	public boolean turnOnRule(Resource primitive){
		int index = RULES.get(primitive);
		
		Boolean old = this._run[index];
		
		if(old==null) throw new IllegalArgumentException(primitive + " not a supported primitive of this reasoning engine!");
		
		this._run[index] = true;
		
		return old;
	}
	
	/**
	 * With this set, sameAs statements skip the merge branch in performPropertyInference and are
	 * treated like any other property statement.
	 */
	public void skipSameAs(){
		this._runsameas = false;
	}
	/**
	 * Clears every rule flag; _runsameas is left as it is, but the sameAs merge also needs its own
	 * rule flag, so it stops too.
	 */
	public void turnOffAllRules(){
		for(int i = 0; i < this._run.length; i++){
			this._run[i] = false;
		}
	}
	
	/**
	 * Reasons over the input data, which is kept in main memory.
	 */
	public void performReasoning(){
		// All recursion happens inside this scan, so getInferred holds every derivation once it
		// returns. The elapsed time is printed to both output streams.
		System.err.println("Starting reasoning over " + _input.size() + " statements.");
		
		Iterator<Node[]> iter = this._input.iterator();
		long b4r = System.currentTimeMillis();
		performReasoning(iter);
		long afterscan = System.currentTimeMillis();
		System.err.println("Scan reasoning total took "+(afterscan-b4r)+" ms.");
		System.out.println("Scan reasoning total took "+(afterscan-b4r)+" ms.");
	}
	
	/**
	 * Rewrites subject and object of every quad to the node getPivot returns. Each array is
	 * removed with pollFirst before it is changed and then added to a new set, because changing a
	 * key while it sits inside a TreeSet would break the set's ordering. Quads that become equal
	 * collapse into one. With preserveInput true the input set is left untouched.
	 */
	public void consolidate(boolean preserveInput){
		TreeSet<Node[]> coninfer = new TreeSet<Node[]>(NodeComparator.NC);
		if(!preserveInput){
			TreeSet<Node[]> coninput = new TreeSet<Node[]>(NodeComparator.NC);
			while(this._input.size() > 0){
				Node[] na = this._input.pollFirst();
				na[0] = this._sai.getPivot(na[0]);
				na[2] = this._sai.getPivot(na[2]);
				coninput.add(na);
			}
			this._input = coninput;
		}
		
		while(this._inferred.size() > 0){
			Node[] na = this._inferred.pollFirst();
			na[0] = this._sai.getPivot(na[0]);
			na[2] = this._sai.getPivot(na[2]);
			coninfer.add(na);
		}
		
		this._inferred = coninfer;
	}

	/**
	 * Returns the live set, not a copy. consolidate drains this set and installs a new one, so a
	 * reference taken before it ends up empty.
	 */
	public TreeSet<Node[]> getInferred(){
		return this._inferred;
	}
	
	
	
	/**
	 * oneOf runs first because it needs no data statement. Its triples are already in the done set
	 * when the scan meets the same triples in the input.
	 */
	private void performReasoning(Iterator<Node[]> nbis){
		performOneOfReasoning();//only rule which can be expressed on only T-Box information
		
		long in = 0;
		while (nbis.hasNext()){
			in++;
			Node[] next = nbis.next();
			getInferredQuads(next);
		}
		System.err.println("Scanned " + in +" statements. Wrote "+  _infer +" statements to initial output file.");
		
		System.err.println("...done");
	}

	/**
	 * Special rule for owl:oneOf, applied directly from the T-Box individuals.
	 */
	private void performOneOfReasoning(){
		int rule = RULES.get(OWL.ONEOF).intValue();
		if(!this._run[rule]) return;
		
		System.err.println("Starting one of reasoning directly from T-Box.");
		
		Collection<Node> indivs = _ci.getIndividualKeys();
		
		// One scratch array is reused for every individual. writeStmt gets a clone because the
		// output set keeps the array. getInferredQuads copies into fresh arrays before recursing,
		// so overwriting positions 0 and 2 on the next pass is harmless.
		Node[] infer = new Node[]{null,RDF.TYPE,null, PRIMITIVES_CONTEXT[rule]};
		
		if(null!=indivs){
			for(Node n : indivs){
				Individual i = _ci.getIndividual(n);
				// Each class this individual is listed in gives the statement individual rdf:type
				// class.
				TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> cs = i.getIsOneOfs();
				for (org.semanticweb.yars2.reasoning.model.concepts.Class c : cs){
					infer[0] = i.getURI();
					infer[2] = c.getURI();
					
					writeStmt(infer.clone());
					
					this._stats.incrementRule(0);
					
					// This quad is written before the done check, so it is stored even when the
					// same triple was already seen; only its expansion is deduplicated.
					getInferredQuads(infer);
				}
			}
		}
		
		System.err.println("...done.");
	}
	
	/**
	 * Entry point for input and oneOf statements. It expands a triple only on its first sighting
	 * and does not write the statement itself.
	 */
	private void getInferredQuads(Node[] stmt){
		if(done(stmt))return;
		performInference(stmt);
	}
	
	/**
	 * if stmt.length == 3 performs inference over the initial triple, padded with the input context
	 * @param stmt
	 */
	private void performInference(Node[] stmt){
		// A four-element statement is copied into a new array, and a three-element one gets
		// CONTEXT_INPUT through padTriple. Dispatch is on the predicate alone: rdf:type goes to
		// class inference, and everything else, sameAs included, goes to property inference.
		Node[] quad;
		if(stmt.length == 3){
			quad = padTriple(stmt);
		}else{ 
			quad = new Node[4];
			System.arraycopy(stmt, 0, quad, 0, 4);
		}
		
		if(stmt[1].equals(RDF.TYPE)){
			performClassInference(quad);
		}else{
			performPropertyInference(quad);
		}
	}
	
	/**
	 * Called after a sameAs pair changed the index. For each join map, the part of a member's
	 * entry that the pivot lacks is replayed through the matching handler with the pivot in the
	 * member's place. The member's entry is then merged into the pivot's and removed. Replaying
	 * must come before merging, because the handlers only fire when their add returns true, and
	 * merging first would make every replayed fact look old.
	 */
	private void handleNewEquivalences(SameAsIndex.SameAsList sal){
		if(null != sal && sal.size() > 1){
			//Replace old pivots with new ones in rule S/V data structures, generate new inferences and merge S/Vs
			Iterator<Node> iter = sal.iterator();
			// The first element of the list is used as the pivot. Example: pivot a has
			// inverse-functional edge p -> {x} and member b has p -> {y}. The diff is p -> {y},
			// and replaying (y, p, a) finds {x, y} under a and derives y sameAs x.
			Node pivot = iter.next();
			// Pivot entries may be null; an empty Edges is created and stored under the pivot only
			// when some member has data for that map.
			Edges pifps = this._ifps.get(pivot);
			Edges pfps = this._fps.get(pivot);
			Edges pinter = this._inter.get(pivot);
			Edges psvf = this._svf.get(pivot);
			Edges pavf = this._avf.get(pivot);
			Edges pcard = this._card.get(pivot);
			Edges pmaxcard = this._maxcard.get(pivot);
			
			while (iter.hasNext()){
				Node n = iter.next();
				Edges e;
				Edges diff;
				HashMap<Node,TreeSet<Node>> edges;
				TreeSet<Node> cls;
				
				e = this._ifps.get(n);
				
				if(e != null){
					if(pifps == null){
						pifps = new Edges();
						this._ifps.put(pivot, pifps);
					}
					// Inverse-functional entries are keyed by object, so the pivot goes in object
					// position and each stored subject is replayed.
					diff = pifps.getDiff(e);
					edges = diff.getEdges();
					if(null != edges){
						for (Map.Entry<Node,TreeSet<Node>> edge : edges.entrySet()){
							for (Node s : edge.getValue()){
								handleInverseFunctionalPropertyStmt(s, edge.getKey(), pivot, this._ci.getProperty(edge.getKey()));
							}
						}
					}
					pifps.addAll(diff);
					this._ifps.remove(n);
				}
				
				e = this._fps.get(n);
				
				if(e != null){
					if(pfps == null){
						pfps = new Edges();
						this._fps.put(pivot, pfps);
					}
					// Functional entries are keyed by subject, so the pivot becomes the subject of
					// each replayed edge.
					diff = pfps.getDiff(e);
					edges = diff.getEdges();
					if(null != edges){
						for (Map.Entry<Node,TreeSet<Node>> edge : edges.entrySet()){
							for (Node o : edge.getValue()){
								handleFunctionalPropertyStmt(pivot, edge.getKey(), o, this._ci.getProperty(edge.getKey()));
							}
						}
					}
					pfps.addAll(diff);
					this._fps.remove(n);
				}
				
				e = this._inter.get(n);
				
				if(e != null){
					if(pinter == null){
						pinter = new Edges();
						this._inter.put(pivot, pinter);
					}
					// Each class the member has and the pivot lacks is re-asserted for the pivot,
					// which may complete an intersection.
					diff = pinter.getDiff(e);
					cls = diff.getClasses();
					if(null != cls){
						for (Node cl : cls){
							handleIntersectionStmt(pivot, cl, this._ci.getClass(cl));
						}
					}
					pinter.addAll(diff);
					this._inter.remove(n);
				}
				
				e = this._svf.get(n);
				
				if(e != null){
					if(psvf == null){
						psvf = new Edges();
						this._svf.put(pivot, psvf);
					}
					// Classes are replayed with the pivot as the filler node. Edge values are
					// subjects pointing at the member and are replayed with the pivot as object.
					diff = psvf.getDiff(e);
					cls = diff.getClasses();
					if(null != cls){
						for (Node cl : cls){
							handleSomeValuesFromStmt(pivot, cl, this._ci.getClass(cl));
						}
					}
					edges = diff.getEdges();
					if(null != edges){
						for (Map.Entry<Node,TreeSet<Node>> edge : edges.entrySet()){
							for (Node s : edge.getValue()){
								handleSomeValuesFromStmt(s, edge.getKey(), pivot, this._ci.getProperty(edge.getKey()));
							}
						}
					}
					// Merging the whole member entry gives the same union as merging only the
					// diff, since the pivot already holds everything else.
					psvf.addAll(e);
					this._svf.remove(n);
				}
				
				e = this._avf.get(n);
				
				if(e != null){
					if(pavf == null){
						pavf = new Edges();
						this._avf.put(pivot, pavf);
					}
					// Edge values here are objects of statements whose subject was the member,
					// replayed with the pivot as subject.
					diff = pavf.getDiff(e);
					cls = diff.getClasses();
					if(null != cls){
						for (Node cl : cls){
							handleAllValuesFromStmt(pivot, cl, this._ci.getClass(cl));
						}
					}
					edges = diff.getEdges();
					if(null != edges){
						for (Map.Entry<Node,TreeSet<Node>> edge : edges.entrySet()){
							for (Node o : edge.getValue()){
								handleAllValuesFromStmt(pivot, edge.getKey(), o, this._ci.getProperty(edge.getKey()));
							}
						}
					}
					pavf.addAll(e);
					this._avf.remove(n);
				}
				
				e = this._card.get(n);
				
				if(e != null){
					if(pcard == null){
						pcard = new Edges();
						this._card.put(pivot, pcard);
					}
					// Cardinality data is replayed through both overloads of
					// handleCardinalityStmt, which also update _maxcard for the pivot.
					diff = pcard.getDiff(e);
					cls = diff.getClasses();
					if(null != cls){
						for (Node cl : cls){
							handleCardinalityStmt(pivot, cl, this._ci.getClass(cl));
						}
					}
					edges = diff.getEdges();
					if(null != edges){
						for (Map.Entry<Node,TreeSet<Node>> edge : edges.entrySet()){
							for (Node o : edge.getValue()){
								handleCardinalityStmt(pivot, edge.getKey(), o, this._ci.getProperty(edge.getKey()));
							}
						}
					}
					pcard.addAll(e);
					this._card.remove(n);
				}
				
				e = this._maxcard.get(n);
				
				if(e != null){
					if(pmaxcard == null){
						pmaxcard = new Edges();
						this._maxcard.put(pivot, pmaxcard);
					}
					// Same replay as the exact-cardinality map; since each handleCardinalityStmt
					// call records into both maps, this pass often finds nothing new.
					diff = pmaxcard.getDiff(e);
					cls = diff.getClasses();
					if(null != cls){
						for (Node cl : cls){
							handleCardinalityStmt(pivot, cl, this._ci.getClass(cl));
						}
					}
					edges = diff.getEdges();
					if(null != edges){
						for (Map.Entry<Node,TreeSet<Node>> edge : edges.entrySet()){
							for (Node o : edge.getValue()){
								handleCardinalityStmt(pivot, edge.getKey(), o, this._ci.getProperty(edge.getKey()));
							}
						}
					}
					pmaxcard.addAll(e);
					this._maxcard.remove(n);
				}				
			}
		}
	}
	
	/**
	 * Applies every enabled property rule to one quad. Each derived quad goes to handleNewQuad,
	 * which recurses at once, so long derivation chains run deep on the call stack before this
	 * method reaches its next rule.
	 */
	private void performPropertyInference(Node[] quad){
		Property p = this._ci.getProperty(quad[1]);
		
		// A non-reflexive sameAs statement produces only the merge and returns before any schema
		// rule is tried.
		if(quad[1].equals(OWL.SAMEAS)
				&& this._run[RULES.get(OWL.SAMEAS).intValue()] && this._runsameas &&
				!quad[0].equals(quad[2])){//reflexive sameAs statements are skipped
			//add equivalences
			this._sai.resetChangedFlag();
			SameAsIndex.SameAsList newsal;
			try {
				// The changed flag is reset first so that hasChanged reflects only this pair. An
				// IndexFullException is rethrown unchecked.
				newsal = this._sai.handleSameAsPair(quad[0], quad[2]);
			} catch (SameAsIndex.IndexFullException e) {
				throw new RuntimeException("Should never happen, internal error: " + e);
			}
			if(this._sai.hasChanged()){//otherwise don't need to replace anything
				handleNewEquivalences(newsal);
			}
			return;
		}
		
		// Predicates absent from the schema index yield no inference.
		if(p == null){
			return;
		}
		//do rdfs inferencing 
		TreeSet<Property> sps = null;
		// Each super property gives the same subject and object under the super property's URI;
		// entries without a URI are skipped.
		int rule = RULES.get(RDFS.SUBPROPERTYOF).intValue();
		if(this._run[rule]){
			sps = p.getSuperProperties();
			Node n;
			if(sps != null){
				
				for (Property sp : sps){
					n = sp.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0], n, quad[2], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 4);
					}
				}
			}
		}

		// if the rule is used, create inf. for equivalent prop
		rule = RULES.get(OWL.EQUIVALENTPROPERTY).intValue();
		// Both the equivalent and the in-equivalent lists are walked under the same rule flag and
		// context, each giving the same subject and object under the other property.
		if(this._run[rule]){
			sps = p.getEquivalentProperties();
			Node n;
			if(sps != null){
				
				for (Property sp : sps){
					n = sp.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0], n, quad[2], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 5);
					}
				}
			}
		}
		if(this._run[rule]){
			sps = p.getInEquivalentProperties();
			Node n;
			if(sps != null){
				
				for (Property sp : sps){
					n = sp.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0], n, quad[2], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 6);
					}
				}
			}
		}

		// transitivity produces no inferences here
		rule = RULES.get(OWL.TRANSITIVEPROPERTY).intValue();
		int srule = RULES.get(OWL.SYMMETRICPROPERTY).intValue();
		if(p.isTransitive()&&this._run[rule]){
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
			if(quad.length!=3 && !quad[3].equals(PRIMITIVES_CONTEXT[rule])){
			}
			}
		}

		// getSymmetricQuad keeps the source context, which is then overwritten with the symmetric
		// rule's context. The swapped quad reaches this branch again, but done() stops the third
		// level because the original triple is already recorded.
		if(p.isSymmetric()&&this._run[srule]){
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
			if(quad.length==3 || !quad[3].equals(PRIMITIVES_CONTEXT[rule])){
				Node[] na = getSymmetricQuad(quad);
				na[3]=PRIMITIVES_CONTEXT[srule];
				handleNewQuad(na, 11);
			}
			}
		}

		// if the rule is used, create inf. for inverse of properties
		rule = RULES.get(OWL.INVERSEOF).intValue();
		// The object becomes the subject under each inverse. With a literal object this makes a
		// quad with a literal subject, which writeStmt drops from output but which is still
		// expanded.
		if( p.getInversesOf()!=null && p.getInversesOf().size()!=0 &&	this._run[rule]) {
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
				for(Property inv : p.getInversesOf()){
					if(CONSIDER_PRED_BNODES||!( inv.getURI() instanceof BNode)){//assert non-BNode predicate
						Node[] na = new Node[]{quad[2], inv.getURI(), quad[0], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 7);
					}
				}
			}
		}
		// Same swap, driven by the in-inverses list.
		if( p.getInInversesOf()!=null && p.getInInversesOf().size()!=0 && this._run[rule]) {
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
				for(Property inv : p.getInInversesOf()){
						Node[] na = new Node[]{quad[2], inv.getURI(), quad[0], PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 8);
				}
			}
		}

		// if the rule is used, create inf. for domain of properties
		rule = RULES.get(RDFS.DOMAIN).intValue();
		// Every domain class types the subject.
		if(p.getDomains()!=null && p.getDomains().size()!=0 && this._run[rule]) {
			for(org.semanticweb.yars2.reasoning.model.concepts.Class c : p.getDomains()){
					Node n = c.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0], RDF.TYPE, n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 9);
					}
			}
		}

		// if the rule is used, create inf. for range of properties
		rule = RULES.get(RDFS.RANGE).intValue();
		// Every range class types the object, so a literal object yields a literal rdf:type quad
		// that is expanded but never stored.
		if(p.getRanges()!=null && p.getRanges().size()!=0){
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
				if(this._run[rule]){
					for(org.semanticweb.yars2.reasoning.model.concepts.Class c : p.getRanges()){
							Node n = c.getURI();
							if(n!=null){
								Node[] na = new Node[]{quad[2],RDF.TYPE,n,PRIMITIVES_CONTEXT[rule]};
								handleNewQuad(na, 10);
							}
					}
				}
			}
		}

		// if the rule is used, create hasValue inf.
		rule = RULES.get(OWL.HASVALUE).intValue();
		// Only statements whose object equals the restriction's value type the subject. For a
		// restriction on p with value v, x p v yields x rdf:type of the restriction class, while x
		// p w yields nothing.
		if(p.getHasValue()!=null&&p.getHasValue().size()>0&&
				this._run[rule]) {
			for(HasValue hv : p.getHasValue()){
				if(hv.getValue().equals(quad[2])){
					Node n = hv.getSubjectClass().getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0], RDF.TYPE, n, 
								PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 12);
					}
				}
			}
		}

		rule = RULES.get(OWL.INVERSEFUNCTIONALPROPERTY).intValue();
		// Inverse-functional and functional joins need two statements, so they go through the
		// _ifps and _fps state.
		if(p.isInverseFunctional()&&this._run[rule]){
			handleInverseFunctionalPropertyStmt(quad[0], quad[1], quad[2], p);
		}

		rule = RULES.get(OWL.FUNCTIONALPROPERTY).intValue();
		if(p.isFunctional()&&this._run[rule]){
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
				handleFunctionalPropertyStmt(quad[0], quad[1], quad[2], p);
			}
		}

		// cardinality rules are checked per rule inside handleCardinalityStmt
		if(p.getCardinalities()!=null&&p.getCardinalities().size()>0){
			handleCardinalityStmt(quad[0], quad[1], quad[2], p);
		}

		// if the rule is used, create allValuesFrom inf.
		rule = RULES.get(OWL.ALLVALUESFROM).intValue();
		// Both someValuesFrom and allValuesFrom pair this edge with class facts already recorded
		// for the matching node.
		if(p.getAllValuesFrom()!=null&&p.getAllValuesFrom().size()>0&& this._run[rule]){
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
				handleAllValuesFromStmt(quad[0], quad[1], quad[2], p);
			}
		}

		// if the rule is used, create someValuesFrom inf.
		rule = RULES.get(OWL.SOMEVALUESFROM).intValue();
		if(p.getSomeValuesFrom()!=null&&p.getSomeValuesFrom().size()>0&& this._run[rule]){
			if(CONSIDER_SUBJ_LITERALS||!(quad[2] instanceof Literal)){//don't consider Literal objects
				handleSomeValuesFromStmt(quad[0], quad[1], quad[2], p);
			}
		}
	}
	
	
	/**
	 * Duplicate detection based on the triple only.
	 * @param na
	 * @return true if the triple was already seen
	 */
	private boolean done(Node[] na){
		
		// The context is dropped before the lookup, so the same triple derived by different rules,
		// or already present in the input, is processed only once.
		Node[] t = new Node[]{na[0], na[1], na[2]};
		
		// add returns false for a triple already present, so the first call for a triple records
		// it and returns false, and every later call returns true.
		return !this._done.add(t);
	}

	/**
	 * Needs a four-element input; the context is copied unchanged and callers overwrite it.
	 */
	public static Node[] getSymmetricQuad(Node[] quad){
		Node[] sym = new Node[4];
		sym[0] = quad[2];
		sym[1] = quad[1];
		sym[2] = quad[0];
		sym[3] = quad[3];
		return sym;
	}
	
	/**
	 * Handles x rdf:type C for a class C known to the index. Each derived type quad recurses
	 * through handleNewQuad at once, so super classes of super classes are reached by recursion
	 * rather than by these loops.
	 */
	private void performClassInference(Node[] quad){
		org.semanticweb.yars2.reasoning.model.concepts.Class c = 
			_ci.getClass(quad[2]);
		
		if(c ==null){
			return;
		}
		
		TreeSet<org.semanticweb.yars2.reasoning.model.concepts.Class> ecs = null;
		
		// if the rule is used, create inf. for equivalent classes		
		int rule = RULES.get(OWL.EQUIVALENTCLASS).intValue();
		// Equivalent classes in both listed directions type the same subject, under the
		// equivalentClass context.
		if(this._run[rule]){
			ecs = c.getEquivalentClasses();
			Node n;
			if(ecs != null){
				
				for (org.semanticweb.yars2.reasoning.model.concepts.Class ec: ecs){
					n = ec.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0],quad[1],n,PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 2);
					}
				}
			}
		}
		
		// if the rule is used, create inf. for equivalentClasses by using the
		// corresponding inverse
		if(this._run[rule]){
			ecs = c.getInEquivalentClasses();
			Node n;
			if(ecs != null){
				
				for (org.semanticweb.yars2.reasoning.model.concepts.Class ec: ecs){
					n = ec.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0],quad[1],n,PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 3);
					}
				}
			}
		}
		
		// if the rule is used, create inf. for superclasses
		rule = RULES.get(RDFS.SUBCLASSOF).intValue();
		if(this._run[rule]){
			// x type A with A subClassOf B yields x type B, and the recursion on that quad then
			// adds B's own super classes.
			ecs = c.getSuperClasses();
			Node n;
			
			if(ecs != null){
				
				for (org.semanticweb.yars2.reasoning.model.concepts.Class ec: ecs){
					n = ec.getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0],quad[1],n,PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 1);
					}
				}
			}
		}
		
		
		// if the rule is used, create hasValue inf.
		rule = RULES.get(OWL.HASVALUE).intValue();
		// Membership in a hasValue restriction class yields the property value: x type R, with R
		// restricting p to v, gives x p v. The guard checks that the restriction class has a URI.
		if(c.getHasValues()!=null&&c.getHasValues().size()>0&&
				this._run[rule]) {
			for(HasValue hv : c.getHasValues()){
				Node n = hv.getSubjectClass().getURI();
				if(n!=null){
					Node[] na = new Node[]{quad[0], hv.getOnProperty().getURI(), hv.getValue(), 
							PRIMITIVES_CONTEXT[rule]};
					handleNewQuad(na, 13);
				}
			}
		}
		
		
		//if rule is used, and instance is part of a union class creates inference
		rule = RULES.get(OWL.UNIONOF).intValue();
		// Membership in a class that is part of a union gives membership in the union class.
		if(this._run[rule]) {
			ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> unions = c.getInUnions();
			Node n;
			if(unions !=null){
				for(Set<org.semanticweb.yars2.reasoning.model.concepts.Class> u : unions){
					n = u.getSubjectClass().getURI();
					if(n!=null){
						Node[] na = new Node[]{quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 14);
					}
				}
			}
		}

		rule = RULES.get(OWL.INTERSECTIONOF).intValue();
		if(this._run[rule]){
			// Records C for x in _inter and tries to complete intersections that contain C.
			handleIntersectionStmt(quad[0], quad[2], c); 
		}
		
		// if the rule is used, create inf. for the members of intersection classes
		if(this._run[rule]){
			ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> ints = c.getIntersection();
			Node n;
			if(ints !=null){
				for(Set<org.semanticweb.yars2.reasoning.model.concepts.Class> uu : ints){
					ecs = uu.getElements();
					for (org.semanticweb.yars2.reasoning.model.concepts.Class ec: ecs){
						n = ec.getURI();
						if(n!=null){
							Node[] na = new Node[]{quad[0], quad[1], n, PRIMITIVES_CONTEXT[rule]};
							handleNewQuad(na, 17);
						}
					}
				}
			}
		}

		// if the rule is used, create someValuesFrom inf.
		rule = RULES.get(OWL.SOMEVALUESFROM).intValue();
		// Here C acts as a filler: x may complete someValuesFrom restrictions whose subjects
		// already point at x.
		if(this._run[rule]){
			if(c.getInSomeValuesFrom()!=null&&c.getInSomeValuesFrom().size()>0){
				handleSomeValuesFromStmt(quad[0], quad[2], c);
			}
		}

		// cardinality rules are checked per rule inside handleCardinalityStmt
		if(c.getCardinality()!=null&&c.getCardinality().size()>0){
			handleCardinalityStmt(quad[0], quad[2], c);
		}
		// if the rule is used, create allValuesFrom inf. 
		rule = RULES.get(OWL.ALLVALUESFROM).intValue();
		// x's class may enable allValuesFrom restrictions on edges x already has.
		if(this._run[rule]){
			if(c.getAllValuesFrom()!=null&&c.getAllValuesFrom().size()>0){
				handleAllValuesFromStmt(quad[0], quad[2], c);
			}
		}
	}

	private void handleIntersectionStmt(Node s, Node c, org.semanticweb.yars2.reasoning.model.concepts.Class cl){
		int rule = RULES.get(OWL.INTERSECTIONOF).intValue();

		ArrayList<Set<org.semanticweb.yars2.reasoning.model.concepts.Class>> ints = cl.getInIntersections();

		//check for complete intersections
		Edges e = this._inter.get(s);

		if(e == null){
			e = new Edges();
			this._inter.put(s, e);
		}
		if(e.addClass(c)){
			TreeSet<Node> cls = e.getClasses();
			if(ints!=null){
				for(Set<org.semanticweb.yars2.reasoning.model.concepts.Class> i : ints){
					if(i.getElements().size()==1) {
						Node[] na = new Node[]{s, RDF.TYPE, i.getSubjectClass().getURI(), 
								PRIMITIVES_CONTEXT[rule]};
						handleNewQuad(na, 19);
					}else{
						boolean all = true;

						for(org.semanticweb.yars2.reasoning.model.concepts.Class ci : i.getElements()){
							if(!cls.contains(ci.getURI())){
								all = false;
								break;
							}
						}
						if(all){
							Node[] na = new Node[]{s, RDF.TYPE, i.getSubjectClass().getURI(), 
									PRIMITIVES_CONTEXT[rule]};
							handleNewQuad(na, 19);
						}
					}
				}
			}
		}
	}

	/**
	 * Class-side half of the cardinality join. It records c for s in both maps, then for each
	 * restriction of cl with max cardinality 1, or else cardinality 1, whose flag is on and whose
	 * class entry was new, it links the objects s already has on the restricted property. For
	 * example, s p a and s p b recorded earlier, then s type R with max cardinality 1 on p, gives
	 * a sameAs b.
	 */
	private void handleCardinalityStmt(Node s, Node c, org.semanticweb.yars2.reasoning.model.concepts.Class cl){
		TreeSet<Cardinality> cards = cl.getCardinality();
		Edges ce, cme;
		boolean newcard = false, newmcard = false;
		ce = this._card.get(s);
		if(ce == null){
			ce = new Edges();
			this._card.put(s, ce);
		}
		newcard = ce.addClass(c);

		cme = this._maxcard.get(s);
		if(cme == null){
			cme = new Edges();
			this._maxcard.put(s, cme);
		}
		newmcard = cme.addClass(c);
		for (Cardinality card : cards) {
			int crule;
			Node[] na;
			int maxcrule = RULES.get(OWL.MAXCARDINALITY).intValue();
			crule = RULES.get(OWL.CARDINALITY).intValue();
			if(card.getMaxCardinality()==1 
					&&this._run[maxcrule]
					&& newmcard
			){
				TreeSet<Node> objs = cme.getObjects(card.getOnProperty().getURI());
				if(objs != null && objs.size() > 1){
									//all values are the same as the first one
									for (Iterator<Node> iter = objs.iterator(); iter.hasNext();){
										Node first = iter.next();
										while(iter.hasNext()){
											na = new Node[]{first, OWL.SAMEAS, iter.next(), PRIMITIVES_CONTEXT[maxcrule]};
											handleNewQuad(na, 20);
										}
									}
				}
			}else if(card.getCardinality()==1
					&&this._run[crule]
					&& newcard
			) {
				TreeSet<Node> objs = ce.getObjects(card.getOnProperty().getURI());
				if(objs != null && objs.size() > 1){
									//all values are the same as the first one
									for (Iterator<Node> iter = objs.iterator(); iter.hasNext();){
										Node first = iter.next();
										while(iter.hasNext()){
											na = new Node[]{first, OWL.SAMEAS, iter.next(), PRIMITIVES_CONTEXT[crule]};
											handleNewQuad(na, 18);
										}
									}
				}
			}
		}
	}

	/**
	 * Property-side half. It records p -> o for s in both maps, then checks each restriction of pr
	 * in the order max, exact, min, taking only the first that matches. For max or exact
	 * cardinality 1, when the edge is new and s already holds the restriction class, o is made
	 * sameAs each other object. For example, s type R first, then s p a and s p b, derives b
	 * sameAs a.
	 */
	private void handleCardinalityStmt(Node s, Node p, Node o, Property pr){
		int maxcrule = RULES.get(OWL.MAXCARDINALITY).intValue();
		int crule = RULES.get(OWL.CARDINALITY).intValue();
		int mincrule = RULES.get(OWL.MINCARDINALITY).intValue();
		TreeSet<Cardinality> cards = pr.getCardinalities();
		Edges ce, cme;
		boolean newcard = false, newmcard = false;
		Node[] na;
		ce = this._card.get(s);
		if(ce == null){
			ce = new Edges();
			this._card.put(s, ce);
		}
		newcard = ce.addEdge(p, o);

		cme = this._maxcard.get(s);
		if(cme == null){
			cme = new Edges();
			this._maxcard.put(s, cme);
		}
		newmcard = cme.addEdge(p, o);
		for (Cardinality c : cards) {
			if(c.getMaxCardinality()==1 
					&&this._run[maxcrule]){
				if(CONSIDER_SUBJ_LITERALS||!(o instanceof Literal)) { //don't consider Literal objects
					if(newmcard && cme.containsClass(c.getSubjectClass().getURI())){
						TreeSet<Node> objs = cme.getObjects(p);
						if(objs != null && objs.size() > 1){
							for (Node n : objs) {
								if(!n.equals(o)){
									na = new Node[]{o, OWL.SAMEAS, n, PRIMITIVES_CONTEXT[maxcrule]};
									handleNewQuad(na, 20);
								}
							}
						}
					}
				}
			}else if(c.getCardinality()==1
					&&this._run[crule]){
				if(CONSIDER_SUBJ_LITERALS||!(o instanceof Literal)) { //don't consider Literal objects 
					if(newcard&&ce.containsClass(c.getSubjectClass().getURI())) {
						TreeSet<Node> objs = ce.getObjects(p);
						if(objs != null && objs.size() > 1){
							for (Node n : objs) {
								if(!n.equals(o)){
									na = new Node[]{o, OWL.SAMEAS, n, PRIMITIVES_CONTEXT[crule]};
									handleNewQuad(na, 18);
								}
							}
						}
					}
				}
			}else if(c.getMinCardinality()==1
					&&this._run[mincrule]){
				// Min cardinality 1 types s on every call, new edge or not; handleNewQuad absorbs
				// repeats, though Stats still counts each.
				na = new Node[]{s,RDF.TYPE,c.getSubjectClass().getURI(), PRIMITIVES_CONTEXT[mincrule]};
				handleNewQuad(na, 15);
			}
		}
	}

	/**
	 * Functional join keyed by subject: when s gains a new object o for p, o is made sameAs every
	 * other object already seen. For example, s p a then s p b derives b sameAs a.
	 */
	private void handleFunctionalPropertyStmt(Node s, Node p, Node o, Property pr){

		Edges e = this._fps.get(s);
		if(e == null){
			e = new Edges();
			this._fps.put(s, e);
		}
		if(e.addEdge(p, o)){
			TreeSet<Node> objs = e.getObjects(p);
			if(objs != null && objs.size() > 1){
				Node[] na;
				for (Node n : objs){
					if(!n.equals(o)){ 
						na = new Node[]{o, OWL.SAMEAS, n, PRIMITIVES_CONTEXT[RULES.get(OWL.FUNCTIONALPROPERTY).intValue()]};
						handleNewQuad(na, 21);
					}
				}
			}
		}
	}

	/**
	 * Inverse-functional join keyed by object: when o gains a new subject s for p, s is made
	 * sameAs every other subject seen. For example, a p o then b p o derives b sameAs a.
	 */
	private void handleInverseFunctionalPropertyStmt(Node s, Node p, Node o, Property pr){
		Edges e = this._ifps.get(o);
		if(e == null){
			e = new Edges();
			this._ifps.put(o, e);
		}
		if(e.addEdge(p, s)){
			TreeSet<Node> objs = e.getObjects(p);
			if(objs != null && objs.size() > 1){
				for (Node n : objs){
					if(!n.equals(s)){
						Node[] na = new Node[]{s, OWL.SAMEAS, n, PRIMITIVES_CONTEXT[RULES.get(OWL.INVERSEFUNCTIONALPROPERTY).intValue()]};
						handleNewQuad(na, 22);
					}
				}
			}
		}
	}

	/**
	 * Class side, keyed by the filler node s. When c is new for s and s already has incoming
	 * edges, each subject reaching s through a restriction's property is typed with that
	 * restriction's subject class.
	 */
	private void handleSomeValuesFromStmt(Node s, Node c, org.semanticweb.yars2.reasoning.model.concepts.Class cl){
		Node[] na;

		Edges e = this._svf.get(s);
		if(e == null){
			e = new Edges();
			this._svf.put(s, e);
		}
		if(e.addClass(c) && null != e.getEdges()){
			for(XValuesFrom xvf : cl.getInSomeValuesFrom()){
				TreeSet<Node> objs = e.getObjects(xvf.getOnProperty().getURI());
				if(objs != null){
					for (Node n : objs) {
						na = new Node[]{n,RDF.TYPE,xvf.getSubjectClass().getURI(), PRIMITIVES_CONTEXT[RULES.get(OWL.SOMEVALUESFROM).intValue()]};
						handleNewQuad(na, 24);
					}
				}
			}
		}
	}

	/**
	 * Property side, keyed by object o: it records s as reaching o via p. If o already has
	 * classes, each restriction on pr whose getOnClass URI is among them types s with its subject
	 * class. For example, o type C, then s p o with R someValuesFrom C on p, gives s type R.
	 */
	private void handleSomeValuesFromStmt(Node s, Node p, Node o, Property pr){
		Node[] na;

		Edges e = this._svf.get(o);
		if(e == null){
			e = new Edges();
			this._svf.put(o, e);
		}

		if(e.addEdge(p, s) && e.getClasses()!= null && !e.getClasses().isEmpty()){
			for(XValuesFrom xvf : pr.getSomeValuesFrom()){
				if(e.containsClass(xvf.getOnClass().getURI())){ 
					na = new Node[]{s,RDF.TYPE,xvf.getSubjectClass().getURI(), PRIMITIVES_CONTEXT[RULES.get(OWL.SOMEVALUESFROM).intValue()]};
					handleNewQuad(na, 24);
				}
			}
		}
	}

	/**
	 * Class side, keyed by subject s. When c is new for s and s already has outgoing edges, each
	 * object on a restriction's property is typed with that restriction's on-class. For example, s
	 * p o, then s type R with R allValuesFrom C on p, gives o type C.
	 */
	private void handleAllValuesFromStmt(Node s, Node c, org.semanticweb.yars2.reasoning.model.concepts.Class cl){
		Node[] na;
		Edges e = this._avf.get(s);
		if(e == null){
			e = new Edges();
			this._avf.put(s, e);
		}

		if(e.addClass(c) && e.getEdges() != null){
			for(XValuesFrom xvf : cl.getAllValuesFrom()){
				TreeSet<Node> objs = e.getObjects(xvf.getOnProperty().getURI());
				if(objs != null){
					for (Node n : objs) {
						na = new Node[]{n,RDF.TYPE,xvf.getOnClass().getURI(), PRIMITIVES_CONTEXT[RULES.get(OWL.ALLVALUESFROM).intValue()]};
						handleNewQuad(na, 25);
					}
				}
			}
		}
	}

	/**
	 * Property side: a new edge s p o, when s already has classes, types o with the on-class of
	 * every restriction on pr whose subject class s holds.
	 */
	private void handleAllValuesFromStmt(Node s, Node p, Node o, Property pr){
		Node[] na;
		Edges e = this._avf.get(s);
		if(e == null){
			e = new Edges();
			this._avf.put(s, e);
		}

		if(e.addEdge(p, o) && e.getClasses() != null && !e.getClasses().isEmpty()){
			for(XValuesFrom xvf : pr.getAllValuesFrom()){
				if(e.containsClass(xvf.getSubjectClass().getURI())){
					na = new Node[]{o,RDF.TYPE,xvf.getOnClass().getURI(), PRIMITIVES_CONTEXT[RULES.get(OWL.ALLVALUESFROM).intValue()]};
					handleNewQuad(na, 25);
				}
			}
		}
	}

	/**
	 * Central sink for derived quads. Stats are counted for every derivation, duplicates included.
	 * A triple seen before is neither expanded again nor, unless duplicates are requested, written
	 * again. A new one is written and then expanded at once, which is the recursion that drives
	 * the whole derivation.
	 */
	private void handleNewQuad(Node[] na, int rule){
		this._stats.incrementRule(rule);
		if(this._writeDuplicateTriples){
			writeStmt(na);
		}

		if(!done(na)){
			if(!this._writeDuplicateTriples){
				writeStmt(na);
			}
			performInference(na);
		}
	}

	
	 /**
	  * Hashes only the first three positions, so quads differing only in context hash alike.
	  */
	 public static int getTripleHashCode(Node... stmt){
		return Nodes.hashCode(stmt, 0, 3);
	}
	
	
	/**
	 * Adds the statement to the inferred set unless its subject is a literal.
	 */
	private void writeStmt(Node[] n){
		// The stored array is kept by the set itself, so it must not be changed afterwards except
		// through consolidate's remove-then-reinsert. A predicate that is not a Resource instance
		// is not stored.
		if(n[0] instanceof Literal){
			return; //nothing can be said about a literal subject
		}
		
		if(n[1].equals(RDF.TYPE)){
				this._inferred.add(n);
				this._infer++;
		}else if(n[1] instanceof org.semanticweb.yars.nx.Resource){
				this._inferred.add(n);
				this._infer++;
		}
	}
	
	/**
	 * Returns the argument itself when it has at most three elements, otherwise a new
	 * three-element copy.
	 */
	private static Node[] getTriple(Node[] q){
		if(q.length <= 3) return q;
		
		return new Node[]{q[0],q[1],q[2]};
	}
	
	/**
	 * Four-element arrays come back as the same instance, and lengths other than 3 or 4 give null.
	 * A triple becomes a new quad in CONTEXT_INPUT.
	 */
	private static Node[] padTriple(Node[] t){
		if(t.length == 4)return t;
		if(t.length != 3)return null;
		
		Node[] q = new Node[4];
		System.arraycopy(t, 0, q, 0, t.length);
		q[3] = CONTEXT_INPUT;
		
		return q;
	}
	
	
	/*
	 * data structure containing all information in a format as needed for rule application
	 */
	public static class Edges{
		/**
		 * _props maps a predicate to neighbour nodes, which are subjects or objects depending on
		 * which outer map holds this Edges. Both fields stay null until the first add, so getters
		 * can return null.
		 */
		private HashMap<Node, TreeSet<Node>> _props;
		private TreeSet<Node> _classes;
		
		/**
		 * Merges e into this and returns only what was new: this {A} plus e {A, B} leaves {A, B}
		 * and returns {B}. A predicate with no new object still gets an empty entry in the
		 * returned diff.
		 */
		public Edges addAll(Edges e){
			Edges diff = new Edges();
			
			TreeSet<Node> cls = e.getClasses();
			
			if(null != cls){
				for (Node n : cls){
					if(this.addClass(n)){
						diff.addClass(n);
					}
				}
			}
			
			HashMap<Node, TreeSet<Node>> edges = e.getEdges();
			
			if(null != edges){
				for (Map.Entry<Node, TreeSet<Node>> edge : edges.entrySet()){
					TreeSet<Node> dif = this.addEdges(edge.getKey(), edge.getValue());
					diff.addEdges(edge.getKey(), dif);
				}			}
			return diff;
		}
		
		
		/**
		 * Like addAll, but it leaves this unchanged: it returns what e has that this lacks, with
		 * an entry, possibly empty, for every predicate in e.
		 */
		public Edges getDiff(Edges e){
			Edges diff = new Edges();
			
			TreeSet<Node> cls = e.getClasses();
			
			if(null != cls){
				for (Node n : cls){
					if(!(this._classes != null && this._classes.contains(n))){
						diff.addClass(n);
					}
				}
			}
			
			HashMap<Node, TreeSet<Node>> edges = e.getEdges();
			
			if(null != edges){
				for (Map.Entry<Node, TreeSet<Node>> edge : edges.entrySet()){
					TreeSet<Node> dif = getDiff(edge.getKey(), edge.getValue());
					diff.addEdges(edge.getKey(), dif);
				}
			}
			return diff;
		}
		
		/**
		 * All of os when this has no objects for p, otherwise only those not already present.
		 */
		public TreeSet<Node> getDiff(Node p, TreeSet<Node> os){
			TreeSet<Node> diff = new TreeSet<Node>();
			
			if(null == this._props){
				diff.addAll(os);
				return diff;
			}
			
			TreeSet<Node> objs = this._props.get(p);
			
			if(objs == null || objs.isEmpty()){
				diff.addAll(os);
				return diff;
			}
			
			for (Node n : os){
				if(!objs.contains(n)){
					diff.add(n);
				}
			}
			
			return diff;
		}
		
		/**
		 * Returns true only when c was absent; callers rely on that to fire each join once per new
		 * fact.
		 */
		public boolean addClass(Node c){
			if(this._classes == null){
				this._classes = new TreeSet<Node>();
			}
			return this._classes.add(c);
		}
		
		/**
		 * Returns true only for a new object under p, creating the map and the set on first use.
		 */
		public boolean addEdge(Node p, Node o){
			if(this._props == null){
				this._props = new HashMap<Node, TreeSet<Node>>();
			}
			TreeSet<Node> objs = this._props.get(p);
			if(null == objs){
				objs = new TreeSet<Node>();
				this._props.put(p, objs);
			}
			return objs.add(o);
		}

		/**
		 * Adds all of os under p and returns the subset that was not already there.
		 */
		public TreeSet<Node> addEdges(Node p, TreeSet<Node> os){
			if(this._props == null){
				this._props = new HashMap<Node, TreeSet<Node>>();
			}
			TreeSet<Node> objs = this._props.get(p);
			if(null == objs){
				objs = new TreeSet<Node>();
				this._props.put(p, objs);
			}

			TreeSet<Node> diff = new TreeSet<Node>();
			
			for(Node o : os){
				if(objs.add(o)) diff.add(o);
			}
			return diff;
		}
		
		//getters
		public TreeSet<Node> getClasses(){
			return this._classes;
		}
		
		public HashMap<Node, TreeSet<Node>> getEdges(){
			return this._props;
		}
		
		/**
		 * Null both when nothing was ever added and when p has no entry.
		 */
		public TreeSet<Node> getObjects(Node p){
			if(null == this._props){
				return null;
			}
			return this._props.get(p);
		}
		
		//contains()'s
		public boolean containsClass(Node c){
			if(null == this._classes){
				return false;
			}
			return this._classes.contains(c);
		}
		
		public boolean containsEdge(Node p, Node o){
			if(null == this._props){
				return false;
			}
			TreeSet<Node> objs = this._props.get(p);
			
			if(null == objs){
				return false;
			}
			return objs.contains(o);
		}
	}
	
	/**
	 * Small demonstration: it builds a one-triple subclass schema, runs the reasoner over two data
	 * quads and prints the inferred quads in N3 to standard error.
	 */
	public static void main(String[] args) {
		TreeSet<Node[]> TBOX = new TreeSet<Node[]>(NodeComparator.NC);
		
		TBOX.add(new Node[]{new Resource("http://example.com/class"), RDFS.SUBCLASSOF, new Resource("http://example.com/sclass"), new Resource("http://example.com")});
	
		ConceptIndex ci = ConceptIndexFactory.buildConceptIndex(TBOX.iterator());
		
		TreeSet<Node[]> ABOX = new TreeSet<Node[]>(NodeComparator.NC);
		
		ABOX.add(new Node[]{new Resource("http://example.com/class"), RDFS.SUBCLASSOF, new Resource("http://example.com/sclass"), new Resource("http://example.com")});
		
		ABOX.add(new Node[]{new Resource("http://example.com/thing"), RDF.TYPE, new Resource("http://example.com/class"), new Resource("http://example.com")});
		
		Reasoner r = new Reasoner(ABOX, ci);
		
		r.performReasoning();
		
		for(Node[] na : r.getInferred()){
			System.err.println(Nodes.toN3(na));
		}
	}

}
