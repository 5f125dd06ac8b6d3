/*
 * Shared helpers, also used by RMIQueryTest, that pick free ports, write servers files, start
 * server classes in separate JVMs, wait for their RMI bindings and read index files back as sorted
 * statement sets. checkPartitions checks that a partitioned build placed each statement on the
 * server its hashed element maps to and lost none. The tests cover BuildRemote with two remote
 * builders, NewBuildRemote building share 0 locally, RMIServerIB run in this JVM, the copied
 * keyword builder, and a local share that cannot be written.
 */
package org.semanticweb.yars2.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.cli.BuildIndex;
import org.semanticweb.yars2.cli.BuildRemote;
import org.semanticweb.yars2.cli.NewBuildRemote;
import org.semanticweb.yars2.index.IndexPatternMatcher.Element;
import org.semanticweb.yars2.index.disk.QuadStringScanIterator;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.cli.Reorder;
import org.semanticweb.yars2.rmi.index.RMIServerIB;
import org.semanticweb.yars2.rmi.index.RemoteIndexBuilder;

/**
 * Each test gets its own temporary folder and its own server processes.
 */
public class RemoteIndexBuilderTest {
	/**
	 * Seven quads over three graphs, with a language-tagged literal, a blank-node subject and
	 * repeated objects.
	 */
	static final String DATA =
		"<http://ex/s1> <http://ex/name> \"hello world\"@en <http://ex/g> .\n" +
		"<http://ex/s2> <http://ex/knows> <http://ex/s3> <http://ex/g> .\n" +
		"_:b1 <http://ex/knows> <http://ex/s2> <http://ex/g2> .\n" +
		"<http://ex/s2> <http://ex/name> \"other text\" <http://ex/g> .\n" +
		"<http://ex/s3> <http://ex/name> \"hello world\" <http://ex/g> .\n" +
		"<http://ex/s4> <http://ex/age> \"42\" <http://ex/g3> .\n" +
		"<http://ex/s5> <http://ex/knows> <http://ex/s1> <http://ex/g3> .\n";
	
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	private ArrayList<Process> _servers = new ArrayList<Process>();
	
	@After
	public void stop() {
		for (Process p : _servers)
			p.destroy();
	}
	
	static int freePort() throws Exception {
		// Port 0 asks the system for any free port; the socket is closed again so that a server
		// can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
	
	/** A servers file of n localhost lines on free ports. */
	static File serversFile(File dir, int n) throws Exception {
		File f = new File(dir, "servers.dat");
		FileWriter w = new FileWriter(f);
		w.write("% test servers\n");
		for (int i=0; i<n; i++)
			w.write("localhost:" + freePort() + "\n");
		w.close();
		return f;
	}
	
	/** Starts server t of the file in its own JVM (one RMI registry per JVM) and waits for its binding. */
	static Process start(File servers, int t, String main, String name, String... more) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>();
		// Same java executable and class path as this JVM, so the server runs the test's own
		// classes.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main);
		cmd.add("-s");
		cmd.add(servers.getPath());
		cmd.add("-t");
		cmd.add(String.valueOf(t));
		for (String m : more)
			cmd.add(m);
		// Output and errors of server t go to server<t>.log beside the servers file.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(servers.getParentFile(), "server" + t + ".log")).start();
		int port = new Servers(servers).getServer(t).getPort();
		// Polls every 100 ms until the name is bound in server t's registry; after 201 failed
		// lookups, about 20 seconds, the last exception is thrown.
		for (int i=0; ; i++) {
			try {
				LocateRegistry.getRegistry("localhost", port).lookup(name);
				return p;
			} catch (Exception e) {
				if (i == 200)
					throw e;
				Thread.sleep(100);
			}
		}
	}
	
	static TreeSet<Node[]> read(String file) throws Exception {
		// NodeComparator orders statements and makes equal ones collapse into a single entry.
		TreeSet<Node[]> set = new TreeSet<Node[]>(NodeComparator.NC);
		Iterator<Node[]> it = new QuadStringScanIterator(new NodeBlockInputStream(file));
		while (it.hasNext())
			set.add(it.next());
		return set;
	}
	
	/**
	 * Each index of each server's folder holds exactly the statements whose hashed element maps
	 * to that server, and the union over the servers is the input.
	 */
	static void checkPartitions(File dir, int n) throws Exception {
		Servers servers = new Servers(new File(dir, "servers.dat"));
		TreeSet<Node[]> all = new TreeSet<Node[]>(NodeComparator.NC);
		for (Iterator<Node[]> it = new NxParser(new ByteArrayInputStream(DATA.getBytes("UTF-8"))); it.hasNext(); )
			all.add(it.next());
		for (int f=0; f<Yars2.QUAD_INDEX_FILES.length; f++) {
			// hashon is the position of index f's hashed element within index f's element order.
			int hashon = Element.firstIndexOf(Yars2.HASHED_BY[f], Yars2.QUAD_INDEX_ORDER[f]);
			// back maps a statement from index f's order to index 0's order, so that statements
			// from every index compare with the parsed input.
			int[] back = Reorder.getReorder(Yars2.QUAD_INDEX_ORDER[f], Yars2.QUAD_INDEX_ORDER[0]);
			TreeSet<Node[]> union = new TreeSet<Node[]>(NodeComparator.NC);
			for (int s=0; s<n; s++) {
				String path = new File(dir, "idx" + s).getPath() + "/";
				assertTrue(new File(path + Yars2.QUAD_INDEX_FILES[f] + ".spi").exists());
				for (Node[] t : read(path + Yars2.QUAD_INDEX_FILES[f] + ".idx")) {
					// Each statement must sit only on the server that its hashed element maps to.
					assertEquals(s, servers.getServerNo(t[hashon]));
					union.add(Reorder.reorder(t, back));
				}
			}
			// Equal size together with containment means the union is exactly the input: nothing
			// lost, nothing added.
			assertEquals(all.size(), union.size());
			assertTrue(union.containsAll(all));
		}
		for (int s=0; s<n; s++)
			assertTrue(new File(dir, "idx" + s + "/lucene").isDirectory());
	}
	
	@Test
	public void buildRemoteWritesOnePartitionPerServer() throws Exception {
		File dir = _tmp.getRoot();
		File servers = serversFile(dir, 2);
		for (int i=0; i<2; i++)
			_servers.add(start(servers, i, "org.semanticweb.yars2.rmi.index.RMIServerIB", "yars2IBRMIserver"));
		File in = new File(dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(DATA);
		w.close();
		// The idx% output gives the idx0 and idx1 folders that checkPartitions reads; this form
		// has no trailing separator, while the next test gives one.
		BuildRemote.main(new String[] { "-s", servers.getPath(), "-o", dir.getPath() + "/idx%", "-i", in.getPath() });
		checkPartitions(dir, 2);
	}
	
	@Test
	public void newBuildRemoteBuildsItsOwnShareLocally() throws Exception {
		File dir = _tmp.getRoot();
		File servers = serversFile(dir, 2);
		// Only server 1 is started, since "-t 0" makes this JVM server 0.
		_servers.add(start(servers, 1, "org.semanticweb.yars2.rmi.index.RMIServerIB", "yars2IBRMIserver"));
		File in = new File(dir, "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(DATA);
		w.close();
		NewBuildRemote.main(new String[] { "-s", servers.getPath(), "-o", dir.getPath() + "/idx%/", "-t", "0", "-i", in.getPath() });
		checkPartitions(dir, 2);
	}
	
	/** An index-building server given a folder without a trailing separator sorts the files it wrote there. */
	@Test
	public void serverFolderWithoutSeparator() throws Exception {
		String dir = new File(_tmp.getRoot(), "idx").getPath();
		ArrayList<Node[]> stmts = new ArrayList<Node[]>();
		for (Iterator<Node[]> it = new NxParser(new ByteArrayInputStream(DATA.getBytes("UTF-8"))); it.hasNext(); )
			stmts.add(it.next());
		RMIServerIB ib = new RMIServerIB();
		// beginBuild, writeData and endBuild must come before sort, which reads and writes names
		// relative to that folder.
		ib.beginBuild(dir);
		ib.writeData(stmts, Yars2.QUAD_INDEX_ORDER[0], Yars2.HASHED_BY[0]);
		ib.endBuild();
		ib.sort(Yars2.QUAD_INDEX_FILES[0] + ".nqx", Yars2.QUAD_INDEX_FILES[0] + ".idx");
		// DATA has no duplicate statements, so the sorted index holds all seven.
		assertEquals(stmts.size(), read(dir + "/" + Yars2.QUAD_INDEX_FILES[0] + ".idx").size());
	}
	
	/** The copied keyword builder reads an index folder given without a trailing separator. */
	@Test
	public void copiedKeywordBuilderFolderWithoutSeparator() throws Exception {
		File in = new File(_tmp.getRoot(), "data.nq");
		FileWriter w = new FileWriter(in);
		w.write(DATA);
		w.close();
		File dir = new File(_tmp.getRoot(), "idx");
		BuildIndex.main(new String[] { "-i", in.getPath(), "-o", dir.getPath(), "-k" });
		org.semanticweb.yars2.rmi.index.copy.BuilderThread kbt = new org.semanticweb.yars2.rmi.index.copy.LocalKeywordBuilderThread(dir.getPath());
		// Called with run(), so the build finishes on this thread before success is checked.
		kbt.run();
		assertTrue(kbt.successful());
		assertTrue(new File(dir, "lucene").isDirectory());
	}
	
	/** A local share whose folder is a file fails the build once the input is read, with more input than a queue holds. */
	@Test(timeout=60000)
	public void localShareIntoAFileFails() throws Exception {
		File dir = _tmp.getRoot();
		// A plain file takes the name of share 0's folder, so the local share cannot be written
		// there.
		new File(dir, "idx0").createNewFile();
		StringBuilder b = new StringBuilder();
		// 25000 statements, which is more than a queue holds.
		for (int i=0; i<25000; i++)
			b.append("<http://ex/s" + i + "> <http://ex/p> \"v\" <http://ex/g> .\n");
		try {
			// Share 0 is built in this JVM and must fail with an IOException; the timeout catches
			// a build that hangs instead.
			new RemoteIndexBuilder(new Servers(serversFile(dir, 1), false), 0).buildRemoteIndex(new NxParser(new ByteArrayInputStream(b.toString().getBytes("UTF-8"))), dir.getPath() + "/idx%", Yars2.QUAD_INDEX_ORDER[0]);
			fail();
		} catch (IOException e) {
		}
	}
}
