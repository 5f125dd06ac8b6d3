/*
 * Walks every index name in Yars2.QUAD_INDEX_FILES under the given directory, reads that name's
 * .idx block by block and writes the collected block keys and offsets to the matching .spi through
 * SparseIndex. main only checks the argument count and delegates.
 */
package org.semanticweb.yars2.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.disk.block.NodeBlockInputStream;
import org.semanticweb.yars2.index.disk.lookup.KeyPosition;
import org.semanticweb.yars2.index.disk.lookup.SparseIndex;

/**
 * Writes the sparse index <name>.spi of each sorted <name>.idx in an index directory: one entry
 * per block, holding the block's first statement and file offset.
 */
public class CreateSparse {
	public static void main(String[] args) throws IOException {
		if (args.length!=1) {
			System.err.println("usage: java CreateSparse indexdir/");
			// A wrong argument count ends the run with status -1 before any file is opened.
			System.exit(-1);
		}
		createAllSparseIndexes(args[0]);
	}
	
	public static void createAllSparseIndexes(String dir) throws IOException {
		for (int i=0; i<Yars2.QUAD_INDEX_FILES.length; i++) {
			// new File(dir, name) joins the parts, so the directory works with or without a
			// trailing separator.
			String name = new File(dir, Yars2.QUAD_INDEX_FILES[i]).getPath();
			System.out.println("creating sparse index " + name + ".spi");
			createSparseIndex(name + ".idx", name + ".spi");
		}
	}
	
	private static void createSparseIndex(String idx, String spi) throws IOException {
		NodeBlockInputStream in = new NodeBlockInputStream(idx);
		int length = in.getStatementLength();
		
		ArrayList<KeyPosition> sparse = new ArrayList<KeyPosition>();
		long pos = in.getStartPosition();
		Node[] block;
		// The loop ends when readNodes returns null. pos then advances to the stream's file
		// pointer, so each pass reads the block that follows the previous one.
		while ((block = in.readNodes(pos))!=null) {
			Node[] marker = new Node[length];
			// Only the first length nodes are kept, which is one statement's worth, so the key
			// holds just the block's leading statement.
			System.arraycopy(block, 0, marker, 0, length);
			sparse.add(new KeyPosition(marker, pos));
			pos = in.getFilePointer();
		}
		in.close();
		
		FileOutputStream out = new FileOutputStream(spi);
		new SparseIndex(sparse.toArray(new KeyPosition[sparse.size()])).write(out);
		out.close();
	}
}
