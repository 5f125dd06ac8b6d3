/*
 * Holds the metadata of a node block file. write and read must keep the same field order and
 * widths, or stored files will be misread. copy carries the settings over to a new header, but
 * statement count and statement length restart at 0 and unknown.
 */
package org.semanticweb.yars2.index.disk.block;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.semanticweb.yars2.index.IndexPatternMatcher.Element;

/**
 * Header of a node block file. On disk: magic, statement count, statement length and total
 * statement count as ints at fixed offsets (so they can be rewritten at close), then order,
 * hashed-by, the five flags, oneOf and the comment.
 */
public class Header {
	static final int MAGIC = 0x4e515831; // "NQX1"
	// offset of the statement count; statement length and total count follow
	static final long COUNTS_OFFSET = 4;

	Element[] _order = null;
	Element _hashedBy = null;
	Flag _sorted = Flag.UNSET, _cleaned = Flag.UNSET, _consolidated = Flag.UNSET, _ranked = Flag.UNSET,
			_reasoned = Flag.UNSET;
	int _oneOf = 1;
	/**
	 * Integer.MIN_VALUE marks an unknown value; Yars2.estimateMaxStatements counts that length as
	 * 4.
	 */
	int _totalStatementCount = Integer.MIN_VALUE;
	int _statementCount = 0;
	int _statementLength = Integer.MIN_VALUE;
	String _comment = "";

	/**
	 * _statementCount and _statementLength are not copied, so the copy describes a file with no
	 * statements written yet.
	 */
	Header copy() {
		Header h = new Header();
		h._order = _order == null ? null : _order.clone();
		h._hashedBy = _hashedBy;
		h._sorted = _sorted;
		h._cleaned = _cleaned;
		h._consolidated = _consolidated;
		h._ranked = _ranked;
		h._reasoned = _reasoned;
		h._oneOf = _oneOf;
		h._totalStatementCount = _totalStatementCount;
		h._comment = _comment;
		return h;
	}

	void write(DataOutput out) throws IOException {
		out.writeInt(MAGIC);
		// The three counts sit at offsets 4, 8 and 12, right after the magic, which is the layout
		// COUNTS_OFFSET relies on.
		out.writeInt(_statementCount);
		out.writeInt(_statementLength);
		out.writeInt(_totalStatementCount);
		StringBuilder order = new StringBuilder();
		if (_order != null)
			for (Element e : _order)
				order.append(e.name().toLowerCase());
		// The order is stored as lowercase letters such as "spoc", empty when none; read turns an
		// empty string back into null.
		out.writeUTF(order.toString());
		// A byte of -1 means no partition, and read maps any negative byte to null.
		out.writeByte(_hashedBy == null ? -1 : _hashedBy.ordinal());
		// Flags are stored as ordinal bytes in this fixed order, so reordering the Flag constants
		// or this list would change the meaning of existing files.
		for (Flag f : new Flag[] { _sorted, _cleaned, _consolidated, _ranked, _reasoned })
			out.writeByte(f.ordinal());
		out.writeInt(_oneOf);
		// A null comment is written as empty, so a read header never has a null comment.
		out.writeUTF(_comment == null ? "" : _comment);
	}

	static Header read(DataInput in) throws IOException {
		if (in.readInt() != MAGIC)
			throw new IOException("Not a node block file");
		Header h = new Header();
		h._statementCount = in.readInt();
		h._statementLength = in.readInt();
		h._totalStatementCount = in.readInt();
		String order = in.readUTF();
		h._order = order.length() == 0 ? null : Element.fromString(order);
		int hb = in.readByte();
		h._hashedBy = hb < 0 ? null : Element.values()[hb];
		Flag[] f = new Flag[5];
		for (int i = 0; i < f.length; i++)
			f[i] = Flag.values()[in.readByte()];
		h._sorted = f[0];
		h._cleaned = f[1];
		h._consolidated = f[2];
		h._ranked = f[3];
		h._reasoned = f[4];
		h._oneOf = in.readInt();
		h._comment = in.readUTF();
		return h;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("order: ").append(_order == null ? "none" : java.util.Arrays.toString(_order));
		sb.append("\nhashed by: ").append(_hashedBy);
		sb.append("\nsorted: ").append(_sorted).append(", cleaned: ").append(_cleaned);
		sb.append(", consolidated: ").append(_consolidated).append(", ranked: ").append(_ranked);
		sb.append(", reasoned: ").append(_reasoned);
		sb.append("\none of: ").append(_oneOf);
		sb.append("\nstatements: ").append(_statementCount).append(", total statements: ").append(_totalStatementCount);
		sb.append("\nstatement length: ").append(_statementLength);
		sb.append("\ncomment: ").append(_comment);
		return sb.toString();
	}
}
