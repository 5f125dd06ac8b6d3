package org.semanticweb.yars2.reasoning.engine.ji.join;

import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;

/**
 * Context of a line in a join index: the reasoner's root, the round and iteration the line was
 * added in (iteration 0 marks input) and the order its positions are in. Round and iteration are
 * zero-padded so that, in sort order, older copies of a line come first.
 */
public class JoinIndexContext extends Resource {
	private static final long serialVersionUID = 1L;
	
	private static final String ORDER_SUFFIX = "order#";
	
	private String _root;
	private int _round, _iteration;
	private Element[] _order;
	
	public JoinIndexContext(String root, int round){
		this(root, round, 0, Yars2.QUAD_INDEX_ORDER[0]);
	}
	
	public JoinIndexContext(String root, int round, Element[] order){
		this(root, round, 0, order);
	}
	
	public JoinIndexContext(String root, int round, int iteration){
		this(root, round, iteration, Yars2.QUAD_INDEX_ORDER[0]);
	}
	
	public JoinIndexContext(String root, int round, int iteration, Element[] order){
		super(root+TransitiveReasoner.ROUND_SUFFIX+String.format("%06d", round)+
				TransitiveReasoner.ITER_SUFFIX+String.format("%06d", iteration)+ORDER_SUFFIX+toString(order));
		_root = root;
		_round = round;
		_iteration = iteration;
		_order = order;
	}
	
	private static String toString(Element[] order){
		StringBuffer sb = new StringBuffer();
		for (Element e : order)
			sb.append(e.name().toLowerCase());
		return sb.toString();
	}
	
	/**
	 * Returns null for a resource that is not a join index context.
	 */
	public static JoinIndexContext parse(Resource r){
		String s = r.toString();
		int o = s.lastIndexOf(ORDER_SUFFIX);
		int i = s.lastIndexOf(TransitiveReasoner.ITER_SUFFIX, o);
		int rd = s.lastIndexOf(TransitiveReasoner.ROUND_SUFFIX, i);
		if (o == -1 || i == -1 || rd == -1)
			return null;
		try {
			String os = s.substring(o+ORDER_SUFFIX.length()).toUpperCase();
			Element[] order = new Element[os.length()];
			for (int j = 0; j < order.length; j++)
				order[j] = Element.valueOf(os.substring(j, j+1));
			return new JoinIndexContext(s.substring(0, rd),
					Integer.parseInt(s.substring(rd+TransitiveReasoner.ROUND_SUFFIX.length(), i)),
					Integer.parseInt(s.substring(i+TransitiveReasoner.ITER_SUFFIX.length(), o)), order);
		} catch (IllegalArgumentException e){
			return null;
		}
	}
	
	public String getRoot(){
		return _root;
	}
	
	public int getRound(){
		return _round;
	}
	
	public int getIteration(){
		return _iteration;
	}
	
	public Element[] getOrder(){
		return _order;
	}
}
