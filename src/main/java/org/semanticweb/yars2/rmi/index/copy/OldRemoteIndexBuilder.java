/*
 * Spreads a quad input over all servers and drives a distributed build in three phases: index,
 * keyword and sparse. buildRemoteIndex keeps one stream per distinct Yars2.HASHED_BY element,
 * gives each server one queue per stream, and starts one builder thread per server, local for this
 * server's id and remote for the rest. Each input tuple is routed, once per stream, to the server
 * chosen by hashing the tuple on that stream's element. A poison token on every queue ends the
 * streams. Each phase is joined on all servers, rethrowing the first failure, before the next
 * phase starts.
 */
package org.semanticweb.yars2.rmi.index.copy;

import java.io.FileInputStream;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.TreeSet;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.query.iter.push.NodeArrayBlockingQueue;
import org.semanticweb.yars2.rmi.Servers;

/**
 * This class builds a distributed index of an NQuads input.
 * 
 * 1. start indexbuild at all nodes except this, which builds a local index
 * 2. stream each data point to correct node
 * 3. send poison at end of each stream
 * 
 */
public class OldRemoteIndexBuilder {
	private Servers _servers;
	private RMIClientIB _rmic;
	private NodeArrayBlockingQueue[][] _outQ;
	private Iterator<Node[]> _in;
	
	/**
	 * Any "%" in indexpath is replaced with the server number, e.g. "/data/idx%" becomes
	 * "/data/idx2" for server 2.
	 */
	private static final String DELIMITER = "%";
	
	public OldRemoteIndexBuilder(Servers servers) 
	throws RemoteException, NotBoundException {
		// -1 leaves the local server unset, so every server is built through RMI.
		this(servers,-1);
	}
	
	public OldRemoteIndexBuilder(Servers servers, int thisServer) 
	throws RemoteException, NotBoundException {
		_servers = servers;
		
		if (thisServer != -1) {
			_servers.setThisServer(thisServer);
		}
		
		_rmic = new RMIClientIB(servers);
	}
	
	public void buildRemoteIndex(String infile, String indexpath) 
	throws Exception {
		// Defaults: input is read as a block index file, and tuples are in the layout of
		// Yars2.QUAD_INDEX_ORDER[0].
		buildRemoteIndex(infile, indexpath, true, Yars2.QUAD_INDEX_ORDER[0]);
	}
	
	public void buildRemoteIndex(String infile, String indexpath, boolean nqx) 
	throws Exception {
		buildRemoteIndex(infile,indexpath, nqx, Yars2.QUAD_INDEX_ORDER[0]);
	}
	
	public void buildRemoteIndex(String infile, String indexpath, 
			boolean nqx, Element[] order) 
	throws Exception {
		String path;
		// A local id other than -1 means one of the counted servers builds in this process.
		if(_servers.thisServerId() != -1) {
			System.err.println("Starting remote index build from " + infile + " to " + 
					(_servers.getServerCount()-1) + " remote servers and one local; " +
					"indexpath set to " + indexpath);
		} else {
			System.err.println("Starting remote index build from " + infile + " to " + 
					_servers.getServerCount() + " remote servers; " +
					"indexpath set to " + indexpath);
		}
		long b4 = System.currentTimeMillis();
		
		//Set up streams
		TreeSet<Element> done = new TreeSet<Element>();
		TreeSet<Integer> todo = new TreeSet<Integer>();
		for(int i=0; i<Yars2.HASHED_BY.length; i++) {
			if ( ! done.contains(Yars2.HASHED_BY[i])) {  
				done.add(Yars2.HASHED_BY[i]);
				todo.add(i);
			}
		}
		
		Integer[] temp = new Integer[todo.size()];
		todo.toArray(temp);
		int[] streams = new int[temp.length];
		for(int i=0; i<temp.length; i++)
			streams[i] = temp[i];
		
		// One row per server and one queue per stream, each queue 20000 in capacity.
		_outQ = new NodeArrayBlockingQueue[_servers.getServerCount()][];
		for(int i=0; i<_outQ.length; i++) {
			_outQ[i] = new NodeArrayBlockingQueue[todo.size()];
			for(int j=0; j<_outQ[i].length; j++) {
				_outQ[i][j] = new NodeArrayBlockingQueue(20000);
			}
		}
			
		int[] hashon = new int[streams.length];
		Element[] hashedBy = new Element[streams.length];
		for(int i=0; i<streams.length; i++) {
			hashedBy[i] = Yars2.HASHED_BY[streams[i]];
			// hashon[i] is where hashedBy[i] sits in the input layout given by order, so
			// next[hashon[i]] is the node that picks the server for stream i.
			hashon[i] = Element.firstIndexOf(hashedBy[i], order);
		}
		
		//hand out for index building
		BuilderThread[] ibts = new BuilderThread[_outQ.length];
		for(int i=0; i<ibts.length; i++) {
			path = indexpath;
			if(indexpath.contains(DELIMITER)){
				path = indexpath.replaceAll(DELIMITER, String.valueOf(i));
			}
			// Only the server whose id matches thisServerId builds in process; every other gets a
			// RemoteIndexBuilderThread using the shared RMI client.
			if(_servers.thisServerId() == i)
				ibts[i] = new LocalIndexBuilderThread(_outQ[i],path, order, hashedBy);
			else
				ibts[i] = new RemoteIndexBuilderThread(_outQ[i],i,path, _rmic,order, hashedBy);
			ibts[i].start();
		}
		
		// nqx picks the block index reader; otherwise the file is parsed as text with NxParser.
		if(nqx)
			_in = new QuadStringScanIterator(new NodeBlockInputStream(infile));
		else 
			_in = new NxParser(new FileInputStream(infile), false);
		Node [] next;
		int count = 0;
		while(_in.hasNext()) {
			next = _in.next();
			count++;
			if(count%500000 == 0)
				System.err.println("Read "+count+" from input");
			
			// A tuple goes to one queue per stream, each possibly on a different server; e.g. with
			// two streams it goes to queue 0 of server getServerNo(next[hashon[0]]) and queue 1 of
			// server getServerNo(next[hashon[1]]).
			for(int i=0; i<hashon.length; i++) {
				int server = _servers.getServerNo(next[hashon[i]]);
				_outQ[server][i].put(next);
			}
		}
		
		//send poisons to terminate streams
		for(int i=0; i<_outQ.length; i++) {
			for(int j=0; j<_outQ[i].length; j++) {
				_outQ[i][j].put(NodeArrayBlockingQueue.POISON_TOKEN);
			}
		}
		
		// Joins in server order and throws the exception of the first failed builder, leaving
		// later ones unjoined.
		for(int i=0; i<ibts.length; i++) {
			ibts[i].join();
			if(!ibts[i].successful())
				throw ibts[i].getException();
		}
		
		//hand out for keyword building
		BuilderThread[] kbts = new BuilderThread[_servers.getServerCount()];
		for(int i=0; i<kbts.length; i++) {
			if(_servers.thisServerId() == i){
				path = indexpath;
				if(indexpath.contains(DELIMITER)){
					path = indexpath.replaceAll(DELIMITER, String.valueOf(i));
				}
				kbts[i] = new LocalKeywordBuilderThread(path);
			} else {
				kbts[i] = new RemoteKeywordBuilderThread(i,_rmic);
			}
			kbts[i].start();
		}
		
		for(int i=0; i<kbts.length; i++) {
			kbts[i].join();
			if(!kbts[i].successful())
				throw kbts[i].getException();
		}
		
		//hand out for sparse building
		BuilderThread[] sbts = new BuilderThread[_servers.getServerCount()];
		for(int i=0; i<sbts.length; i++) {
			if(_servers.thisServerId() == i){
				path = indexpath;
				if(indexpath.contains(DELIMITER)){
					path = indexpath.replaceAll(DELIMITER, String.valueOf(i));
				}
				sbts[i] = new LocalSparseBuilderThread(path);
			} else {
				sbts[i] = new RemoteSparseBuilderThread(i,_rmic);
			}
			sbts[i].start();
		}
		
		for(int i=0; i<sbts.length; i++) {
			sbts[i].join();
			if(!sbts[i].successful())
				throw sbts[i].getException();
		}
		
		System.err.println("Remote index build finished in " + 
				(System.currentTimeMillis()-b4) + " ms");
	}
}
