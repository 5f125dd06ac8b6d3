package org.semanticweb.yars2.reasoning.engine;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts of derivations per rule (statistics ids 0-25, not RULES indexes) and a histogram of
 * how many statements each input statement derived.
 */
public class Stats {
	public static final int RULE_IDS = 26;
	
	private long[] _rules = new long[RULE_IDS];
	private TreeMap<Integer,Long> _distribution = new TreeMap<Integer,Long>();
	
	public void incrementRule(int id){
		incrementRule(id, 1);
	}
	
	public void incrementRule(int id, long n){
		_rules[id] += n;
	}
	
	public void incrementDistribution(int derived){
		Long c = _distribution.get(derived);
		_distribution.put(derived, c==null ? 1L : c+1);
	}
	
	/**
	 * One line per number of derived statements: that number, then how many inputs derived it.
	 */
	public void printDistribution(Writer w) throws IOException{
		for(Map.Entry<Integer,Long> e:_distribution.entrySet())
			w.write(e.getKey()+"\t"+e.getValue()+"\n");
	}
	
	public void printRuleCount(Writer w) throws IOException{
		for(int i=0; i<_rules.length; i++)
			w.write(i+"\t"+_rules[i]+"\n");
	}
}
