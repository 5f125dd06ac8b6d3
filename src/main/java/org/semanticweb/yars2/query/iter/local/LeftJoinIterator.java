package org.semanticweb.yars2.query.iter.local;

import org.semanticweb.yars2.query.iter.QueryIterator;

/**
 * As the equi-join, but a left row without a match is kept once, its right columns unbound.
 */
public class LeftJoinIterator extends EquiJoinIterator {
	public LeftJoinIterator(QueryIterator left, QueryIterator right) {
		super(left, right, true);
	}
}
