package org.semanticweb.yars2.reasoning.engine.ji;

import java.io.PrintStream;

import org.semanticweb.yars2.reasoning.engine.ji.join.OnDiskReasoner;

/**
 * Prints one line per join reasoner: its directory, round, statements added in total and in the
 * current round, whether it has changed and its current index.
 */
public class OnDiskReasonerMonitor {
	private PrintStream _out;
	private OnDiskReasoner[] _odrs;
	
	public OnDiskReasonerMonitor(PrintStream out, OnDiskReasoner[] odrs){
		_out = out;
		_odrs = odrs;
	}
	
	public void printStats(){
		for (OnDiskReasoner odr : _odrs){
			_out.println(odr.getDir()+" round "+odr.getRound()+" added "+odr.getAdded()+" (round "+odr.getAddedRound()+
					") changed "+odr.hasChanged()+" index "+odr.getLastIndex());
		}
	}
}
