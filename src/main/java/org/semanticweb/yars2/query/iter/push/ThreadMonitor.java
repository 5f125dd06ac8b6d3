/*
 * Background thread that prints each registered thread on standard output until end() is called,
 * with the result queue's length after each thread if a queue was set. The pause grows each round:
 * rounds 1 to 4 sleep one second, rounds 5 to 9 sleep two, and so on.
 */
package org.semanticweb.yars2.query.iter.push;

import java.util.ArrayList;
import java.util.Queue;

import org.semanticweb.yars.nx.Node;

public class ThreadMonitor extends Thread {
	ArrayList<Thread> _threads = new ArrayList<>(); 
	volatile boolean _done = false;
	int _i = 0;
	Queue<Node[]> _q = null;
	public void addThread(Thread t) {
		_threads.add(t);
	}
	public void addResultsQueue(Queue<Node[]> q) {
		_q = q;
	}
	public void run() {
		while(!_done) {
			_i++;
			try {
				sleep(((_i/5)+1)*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for(Thread t : _threads) {
				System.out.println(t);
				if (_q != null)
					System.out.println("queue length " + _q.size());
			}
		}
	}
	public void end() {
		_done = true;
	}
}
