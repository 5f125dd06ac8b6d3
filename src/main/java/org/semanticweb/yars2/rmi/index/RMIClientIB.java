/*
 * Looks up the yars2IBRMIserver object in the registry of each listed server other than the one
 * marked as this server. Each build step is forwarded to a server chosen by its position in the
 * Servers list. The server keeps state between calls, so beginBuild comes first and endBuild comes
 * before sort, whose .idx output buildKeyword reads.
 */
package org.semanticweb.yars2.rmi.index;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collection;
import java.util.Hashtable;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.rmi.Server;
import org.semanticweb.yars2.rmi.Servers;

public class RMIClientIB {
	/**
	 * Static, so every new client replaces the stubs and servers for all instances.
	 */
	private static Hashtable<Integer, RMIInterfaceIB> _stubs;
	private static Servers _servers;

	public RMIClientIB(Servers servers) throws RemoteException, NotBoundException {
		_servers=servers;
		_stubs=new Hashtable<Integer, RMIInterfaceIB>();
		for(int i=0;i<_servers.getServerCount();i++){
			Server server=_servers.getServer(i);
			if(!server.equals(servers.thisServer())){
				Registry registry = LocateRegistry.getRegistry(server.getServerUrl(), server.getPort());
				RMIInterfaceIB stub = (RMIInterfaceIB) registry.lookup("yars2IBRMIserver");
				_stubs.put(i,stub);
			}
		}
	}
	
	
	public void beginBuild(int server,String indexpath) throws RemoteException {
		// No stub is stored for this server or for an unknown position, so get returns null and
		// the call throws NullPointerException.
		RMIInterfaceIB rmii=_stubs.get(server);
		rmii.beginBuild(indexpath);
	}
	
	public void writeData(int server,Collection<Node[]> stmts,IndexPatternMatcher.Element[] order, IndexPatternMatcher.Element hashedBy) throws RemoteException {
		RMIInterfaceIB rmii=_stubs.get(server);
		rmii.writeData(stmts,order,hashedBy);
	}
	
	public void endBuild(int server) throws RemoteException {
		RMIInterfaceIB rmii=_stubs.get(server);
		rmii.endBuild();
	}
	
	public void sort(int server,String in, String out) throws RemoteException {
		RMIInterfaceIB rmii=_stubs.get(server);
		rmii.sort(in, out);
	}
	
	public void buildKeyword(int server) throws RemoteException {
		RMIInterfaceIB rmii=_stubs.get(server);
		rmii.buildKeyword();
	}
	
	public void buildSparse(int server) throws RemoteException {
		RMIInterfaceIB rmii=_stubs.get(server);
		rmii.buildSparse();
	}
	
}
