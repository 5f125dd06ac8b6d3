/*
 * Serves the index building steps over RMI from one directory. beginBuild opens an unsorted .nqx
 * output per index file there. writeData appends batches to the outputs of the given hash element,
 * in each index's order, and endBuild closes them. sort, buildKeyword and buildSparse then work on
 * files under the path that beginBuild stored, so beginBuild must run first. Each failure is
 * printed and sent back as a RemoteException carrying only the message. main exports one instance
 * and binds it in a new registry.
 */
package org.semanticweb.yars2.rmi.index;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Hashtable;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.CreateSparse;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.block.NodeBlockOutputStream;
import org.semanticweb.yars2.index.keyword.KeywordIndexWriter;
import org.semanticweb.yars2.rmi.Servers;
import org.semanticweb.yars2.sort.Sorter;

public class RMIServerIB implements RMIInterfaceIB {
	private String _indexpath;
	private Hashtable<Integer, NodeBlockOutputStream> _indices = new Hashtable<Integer, NodeBlockOutputStream>();
	// kept so that the exported server is not collected
	private static RMIServerIB _server;
	
	public RMIServerIB() {
	}
	
	/**
	 * Starts server number n of a servers file: args are -s servers.dat -t n. It is bound as
	 * yars2IBRMIserver in a registry on that server's port.
	 */
	public static void main(String[] args) throws Exception {
		// Expects exactly four arguments; anything else prints the usage and leaves main.
		if (args.length != 4 || !args[0].equals("-s") || !args[2].equals("-t")) {
			System.err.println("parameters: -s servers.dat -t n");
			return;
		}
		// Passing false picks 2099 as the port for entries without one, so an entry hostA with n
		// set to 0 listens on 2099.
		Servers servers = new Servers(new File(args[1]), false);
		int port = servers.getServer(Integer.parseInt(args[3])).getPort();
		_server = new RMIServerIB();
		// Port 0 exports the object on any free port; only the registry uses the listed port.
		RMIInterfaceIB stub = (RMIInterfaceIB) UnicastRemoteObject.exportObject(_server, 0);
		// The registry runs in this JVM, and the exported object keeps the JVM alive after main
		// returns.
		LocateRegistry.createRegistry(port).rebind("yars2IBRMIserver", stub);
		System.err.println("Index building server ready on port " + port);
	}

	@Override
	public void beginBuild(String indexpath) throws RemoteException {
		System.err.println("Preparing for index build to path " + indexpath);
		_indexpath = indexpath;
        File dir = new File(indexpath);
        if(!dir.exists()) {
        	System.err.println("Creating directory " + dir);
            dir.mkdirs();
        } else if (!dir.isDirectory()){
        	throw new RemoteException("Cannot create directory " + indexpath + ". Path already taken by a file"); 
        }
		// Stored as an absolute path with a trailing slash, so that later calls can append file
		// names.
		_indexpath = indexpath = dir.getAbsolutePath() + "/";
		
        for(int i=0;i<Yars2.QUAD_INDEX_FILES.length;i++){
    		String filename=indexpath+Yars2.QUAD_INDEX_FILES[i]+".nqx";
    		NodeBlockOutputStream nbos;
			try {
				nbos = new NodeBlockOutputStream(filename);
				nbos.setHashedBy(Yars2.HASHED_BY[i]);
				nbos.setSorted(false);
				
				nbos.setOrder(Yars2.QUAD_INDEX_ORDER[i]);
				nbos.setComment(Yars2.QUAD_INDEX_FILES[i]+" built from remote.");
			} catch (IOException e) {
				e.printStackTrace();
				throw new RemoteException(e.getMessage());
			}
    		// Keyed by position in QUAD_INDEX_FILES, the same position writeData reads from
    		// HASHED_BY.
    		_indices.put(i,nbos);
        }
	}

	@Override
	public void writeData(Collection<Node[]> stmts, IndexPatternMatcher.Element[] order,
			IndexPatternMatcher.Element hashedBy) throws RemoteException {
		
        // Every index whose hash element equals hashedBy receives the whole batch.
        for(int i=0;i<Yars2.HASHED_BY.length;i++){
        	if(Yars2.HASHED_BY[i].equals(hashedBy)){
        		NodeBlockOutputStream nbos=_indices.get(i);
        		// Array equals compares identity, so this branch runs only for the very same array
        		// object. A copy, such as an argument passed over RMI, takes the reorder branch.
        		if(order.equals(Yars2.QUAD_INDEX_ORDER[i])){
        			for(Node[] stmt:stmts)
        				try {
							nbos.write(stmt);
						} catch (IOException e) {
							e.printStackTrace();
							// The batch stops at the first failure, and statements already written
							// stay in the outputs.
							throw new RemoteException(e.getMessage());
						}
        		} else{
        			int[] reorder=Reorder.getReorder(order,Yars2.QUAD_INDEX_ORDER[i]);
        			for(Node[] stmt:stmts)
						try {
							nbos.write(Reorder.reorder(stmt,reorder));
						} catch (IOException e) {
							e.printStackTrace();
							throw new RemoteException(e.getMessage());
						}
        		}
        	}
        }
	}

	@Override
	public void endBuild() throws RemoteException {
		Collection<NodeBlockOutputStream> nboss=_indices.values();
        try {
            // Closing completes the .nqx files that sort later reads through _indexpath.
            for(NodeBlockOutputStream nbos:nboss)
            	nbos.close();
        } catch (IOException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
		
	}
	
	@Override
	public void buildKeyword() throws RemoteException {
		// Reads the .idx files made by sort, so both files must exist first.
		String spoc=_indexpath;
		spoc+=Yars2.QUAD_INDEX_FILES[0];
		spoc+=".idx";

		String ocsp=_indexpath;
		ocsp+=Yars2.QUAD_INDEX_FILES[2];
		ocsp+=".idx";
		
		try {
			NodeBlockInputStream nbspoc=new NodeBlockInputStream(spoc);
			NodeBlockInputStream nbocsp=new NodeBlockInputStream(ocsp);
			KeywordIndexWriter kwi=new KeywordIndexWriter(_indexpath+"lucene/");
			kwi.buildKeywordIndegree(new QuadStringScanIterator(nbspoc),new QuadStringScanIterator(nbocsp));
			kwi.close();
			nbspoc.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		} catch (ParseException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}

	}
	
	@Override
	public void buildSparse() throws RemoteException {
		try {
			CreateSparse.createAllSparseIndexes(_indexpath);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}

	}

	@Override
	public void sort(String in, String out) throws RemoteException {
		try {
			// in and out are names inside the build directory, such as a QUAD_INDEX_FILES entry
			// with .nqx and .idx, as the local builder uses them.
			NodeBlockInputStream nbis=new NodeBlockInputStream(_indexpath+in);
			NodeBlockOutputStream nbos=new NodeBlockOutputStream(_indexpath+out);
			Sorter.sort(_indexpath,nbis,nbos,Yars2.estimateMaxStatements(nbis.getStatementLength()));
			nbis.close();
			nbos.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		} catch (ParseException e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
		
	}

}
