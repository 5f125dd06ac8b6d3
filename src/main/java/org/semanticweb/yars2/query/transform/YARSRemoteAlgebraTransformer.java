/*
 * Rewrites a query operator tree so each part is marked with where it runs: an OpRemote pins a
 * subtree to the one server chosen by hashing a constant, and an OpFlood sends it to every server,
 * tagged with the node it is hashed by. The public transform dispatches on operator type. Each
 * overload for an inner operator first transforms its children through the dispatcher, then moves
 * its own operator into, around or between the placements the children return. Parents pass
 * context down through mutable fields: the pending row limit, the enclosing join variables and
 * whether a child is a join's right side. These are set before recursing, and the join variables
 * and side flag are restored afterwards, so one instance's state is shared by every call made on
 * it.
 */
package org.semanticweb.yars2.query.transform;

import java.util.ArrayList;

import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Quad;
import org.semanticweb.yars.nx.Variable;
import org.semanticweb.yars2.Yars2;
import org.semanticweb.yars2.index.IndexPatternMatcher;
import org.semanticweb.yars2.index.UnsupportedIndexException;
import org.semanticweb.yars2.query.algebra.Operator;
import org.semanticweb.yars2.query.algebra.sparql.OpDistinct;
import org.semanticweb.yars2.query.algebra.sparql.OpFilter;
import org.semanticweb.yars2.query.algebra.sparql.OpJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpLeftJoin;
import org.semanticweb.yars2.query.algebra.sparql.OpOrder;
import org.semanticweb.yars2.query.algebra.sparql.OpProject;
import org.semanticweb.yars2.query.algebra.sparql.OpReduced;
import org.semanticweb.yars2.query.algebra.sparql.OpSlice;
import org.semanticweb.yars2.query.algebra.sparql.OpUnion;
import org.semanticweb.yars2.query.algebra.sparql.out.OpAsk;
import org.semanticweb.yars2.query.algebra.sparql.out.OpConstruct;
import org.semanticweb.yars2.query.algebra.sparql.out.OpDescribe;
import org.semanticweb.yars2.query.algebra.yars2.OpKeyword;
import org.semanticweb.yars2.query.algebra.yars2.OpQuad;
import org.semanticweb.yars2.query.algebra.yars2.OpRange;
import org.semanticweb.yars2.query.algebra.yars2.OpRangedQuad;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpFlood;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpHashOn;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpMergeSort;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpOrStream;
import org.semanticweb.yars2.query.algebra.yars2.remote.OpRemote;
import org.semanticweb.yars2.rmi.query.RMIClientQP;

public class YARSRemoteAlgebraTransformer {
	/**
	 * Client that supplies the server count and maps a node to a server index by hashing it.
	 */
	private RMIClientQP _rmic;

	/**
	 * Decides, for a quad pattern and one position in it, whether an index can answer the pattern
	 * with that position as key, and which position a pattern is hashed by. Positions are looked
	 * up as Element.values()[i], so element order must match the quad's array order.
	 */
	private IndexPatternMatcher _pm = Yars2.PATTERN_MATCHER;

	/**
	 * Join variables of the nearest enclosing join or left join, or null outside any join. Each
	 * join saves the old list, sets its own for both children and restores the old one afterwards.
	 */
	private ArrayList<Variable> _joinVars = null;

	/**
	 * Node of the most recent keyword operator; only transform(OpKeyword) writes and reads it.
	 */
	private Node _hash = null;

	/**
	 * Row limit pending for the leaves below, or -1 for none. OpSlice and OpAsk set it; joins,
	 * distinct, filter and order clear it for their subtrees; leaves apply it as OpSlice(..., -1,
	 * limit). It is never restored when a subtree returns.
	 */
	private int _limit = -1;

	/**
	 * True while the right side of a join or left join is transformed; quads then substitute join
	 * literals for the join variables. The left side keeps the inherited value, so the left child
	 * of a right child also sees true.
	 */
	private boolean _right;

	public YARSRemoteAlgebraTransformer(RMIClientQP rmic) {
		_rmic = rmic;
	}

	/**
	 * Transforms an operator tree. Short circuits for one server.
	 * 
	 * @param op
	 *            Operator
	 * @return Transformed operator
	 */
	public Operator transform(Operator op) {
		// Short circuit for one server
		if (_rmic.getServers().getServerCount() == 1) {
			// The whole tree runs unchanged on server 0 with no hash node. Children are also
			// transformed through this method, but with one server the root already returns here.
			return new OpRemote(op, 0, null);
		}

		// The first matching type test wins; an operator that matches none of them yields null.
		if (op instanceof OpQuad)
			return transform((OpQuad) op);
		if (op instanceof OpRangedQuad)
			return transform((OpRangedQuad) op);
		if (op instanceof OpKeyword)
			return transform((OpKeyword) op);
		if (op instanceof OpUnion)
			return transform((OpUnion) op);
		if (op instanceof OpSlice)
			return transform((OpSlice) op);
		if (op instanceof OpReduced)
			return transform((OpReduced) op);
		if (op instanceof OpProject)
			return transform((OpProject) op);
		if (op instanceof OpConstruct)
			return transform((OpConstruct) op);
		if (op instanceof OpDescribe)
			return transform((OpDescribe) op);
		if (op instanceof OpAsk)
			return transform((OpAsk) op);
		if (op instanceof OpOrder)
			return transform((OpOrder) op);
		if (op instanceof OpLeftJoin)
			return transform((OpLeftJoin) op);
		if (op instanceof OpJoin)
			return transform((OpJoin) op);
		if (op instanceof OpRange)
			return transform((OpRange) op);
		if (op instanceof OpFilter)
			return transform((OpFilter) op);
		if (op instanceof OpDistinct)
			return transform((OpDistinct) op);
		return null;
	}

	/**
	 * Places a join according to the pair of placements its children come back as: remote/remote,
	 * flood/flood, remote/flood or flood/remote. Any other pair throws. When both sides are keyed
	 * alike, the join moves inside one placement over both bare subtrees. Otherwise the
	 * non-matching side stays wrapped as a nested placement, read by the other side's server.
	 */
	private Operator transform(OpJoin op) {
		// A pending limit is dropped for both sides and stays -1 after the join returns.
		_limit = -1;
		ArrayList<Variable> tempjvars = _joinVars;
		// The right child needs these variables to mark bound positions in its quads. The previous
		// list is restored before returning, so operators outside this join see their own list.
		_joinVars = op.getJoinVars();
		Operator op1 = transform(op.getLeftOperator());
		// The left child is transformed with the inherited side flag; only the right child is
		// forced to true.
		boolean right = _right;
		_right = true;
		Operator op2 = transform(op.getRightOperator());
		_right = right;
		boolean dLeft = false;
		// A distinct returned for the left side is stripped so the placement underneath can be
		// matched, and dLeft records it. It is put back only in the branches with a flood on the
		// left, because transform(OpDistinct) returns a remote child with no distinct around it.
		if (op1 instanceof OpDistinct) {
			op1 = ((OpDistinct) op1).getSubOperator();
			dLeft = true;
		}
		_joinVars = tempjvars;

		if (op1 instanceof OpRemote && op2 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			OpRemote or2 = (OpRemote) op2;

			// Same server: the whole join ships there over both bare subtrees. The two-argument
			// OpRemote is given no hash node.
			if (or1.getServer() == or2.getServer()) {
				Operator oj = new OpJoin(or1.getSubOperator(), or2
						.getSubOperator(), op.getJoinVars());
				oj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(oj, or2.getServer());
			} else {
				Operator oj = new OpJoin(or1, or2.getSubOperator(), op
						.getJoinVars());
				oj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(oj, or2.getServer());
			}
		} else if (op1 instanceof OpFlood && op2 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;
			OpFlood of2 = (OpFlood) op2;

			// Both floods hashed by the same node, e.g. ?o and ?o: the join runs inside a single
			// flood on every server over both bare subtrees.
			if (of1.getHashedBy() != null && of2.getHashedBy() != null) {
				if (of1.getHashedBy().equals(of2.getHashedBy())) {
					Operator oj;
					if (dLeft) {
						oj = new OpJoin(new OpDistinct(of1.getSubOperator()),
								of2.getSubOperator(), op.getJoinVars());
					} else {
						oj = new OpJoin(of1.getSubOperator(), of2
								.getSubOperator(), op.getJoinVars());
					}
					oj.setProjectVariables(op.getProjectVariables());
					return new OpFlood(oj, of1.getHashedBy());
				} else {
					Operator oj;
					if (dLeft) {
						oj = new OpJoin(new OpDistinct(of1.getSubOperator()),
								op2, op.getJoinVars());
					} else {
						oj = new OpJoin(of1.getSubOperator(), op2, op
								.getJoinVars());
					}
					oj.setProjectVariables(op.getProjectVariables());
					return new OpFlood(oj, of1.getHashedBy());
				}
			} else {
				Operator oj;
				if (dLeft) {
					oj = new OpJoin(new OpDistinct(of1.getSubOperator()), op2,
							op.getJoinVars());
				} else {
					oj = new OpJoin(of1.getSubOperator(), op2, op.getJoinVars());
				}
				oj.setProjectVariables(op.getProjectVariables());
				return new OpFlood(oj, of1.getHashedBy());
			}
		} else if (op1 instanceof OpRemote && op2 instanceof OpFlood) {
			OpRemote or = (OpRemote) op1;
			OpFlood of = (OpFlood) op2;

			// With matching keys, both bare subtrees join at the remote side's server. Otherwise
			// the right flood is nested whole and the join still runs there. Either way the result
			// keeps the remote's server and hash node.
			if (or.getHashedBy() != null && or.getHashedBy().equals(of.getHashedBy())) {
				Operator oj = new OpJoin(or.getSubOperator(), of
						.getSubOperator(), op.getJoinVars());
				oj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(oj, or.getServer(), or.getHashedBy());
			} else {
				Operator oj = new OpJoin(or.getSubOperator(), of, op
						.getJoinVars());
				oj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(oj, or.getServer(), or.getHashedBy());
			}
		} else if (op1 instanceof OpFlood && op2 instanceof OpRemote) {
			OpFlood of = (OpFlood) op1;
			OpRemote or = (OpRemote) op2;

			// Mirror case: the join runs at the right remote's server. A stripped distinct wraps
			// either the bare left subtree or the whole nested flood.
			if (of.getHashedBy() != null && of.getHashedBy().equals(or.getHashedBy())) {
				Operator oj;
				if (dLeft) {
					oj = new OpJoin(new OpDistinct(of.getSubOperator()), or
							.getSubOperator(), op.getJoinVars());
				} else {
					oj = new OpJoin(of.getSubOperator(), or.getSubOperator(),
							op.getJoinVars());
				}
				oj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(oj, or.getServer(), or.getHashedBy());
			} else {
				Operator oj;
				if (dLeft) {
					oj = new OpJoin(new OpDistinct(of), or.getSubOperator(), op
							.getJoinVars());
				} else {
					oj = new OpJoin(of, or.getSubOperator(), op.getJoinVars());
				}
				oj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(oj, or.getServer(), or.getHashedBy());
			}
		} else {
			throw new RuntimeException("Cannot evaluate operator "
					+ new OpJoin(op1, op2, op.getJoinVars()) + " remotely");
		}
	}

	private Operator transform(OpLeftJoin op) {
		// Unlike a join, a pending limit may go to the left side. It is kept when at least one
		// projected variable appears among the left operator's variables. Example: _limit 10,
		// projection ?s ?o, left variables ?s ?p gives left leaves OpSlice(..., -1, 10).
		int leftLimit = -1;

		if (_limit != -1) {
			for (Variable v : op.getProjectVariables()) {
				if (op.getLeftOperator().getVariables().contains(v)) {
					leftLimit = _limit;
				}
			}
		}

		ArrayList<Variable> tempjvars = _joinVars;
		_joinVars = op.getJoinVars();
		// The limit is set only for the left transform. It is cleared before the right, so no
		// right leaf is sliced, and it stays -1 on return.
		_limit = leftLimit;
		Operator op1 = transform(op.getLeftOperator());
		_limit = -1;
		boolean right = _right;
		_right = true;
		Operator op2 = transform(op.getRightOperator());
		_right = right;
		boolean dLeft = false;
		if (op1 instanceof OpDistinct) {
			op1 = ((OpDistinct) op1).getSubOperator();
			dLeft = true;
		}
		_joinVars = tempjvars;

		// These placement cases match the join transform's, with OpLeftJoin in place of OpJoin and
		// the operand order unchanged.
		if (op1 instanceof OpRemote && op2 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			OpRemote or2 = (OpRemote) op2;

			if (or1.getServer() == or2.getServer()) {
				Operator olj = new OpLeftJoin(or1.getSubOperator(), or2
						.getSubOperator(), op.getJoinVars());
				olj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(olj, or2.getServer());
			} else {
				Operator olj = new OpLeftJoin(or1, or2.getSubOperator(), op
						.getJoinVars());
				olj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(olj, or2.getServer());
			}
		} else if (op1 instanceof OpFlood && op2 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;
			OpFlood of2 = (OpFlood) op2;

			if (of1.getHashedBy() != null && of2.getHashedBy() != null) {
				if (of1.getHashedBy().equals(of2.getHashedBy())) {
					Operator olj;
					if (dLeft) {
						olj = new OpLeftJoin(new OpDistinct(of1
								.getSubOperator()), of2.getSubOperator(), op
								.getJoinVars());
					} else {
						olj = new OpLeftJoin(of1.getSubOperator(), of2
								.getSubOperator(), op.getJoinVars());
					}
					olj.setProjectVariables(op.getProjectVariables());
					return new OpFlood(olj, of1.getHashedBy());
				} else {
					Operator olj;
					if (dLeft) {
						olj = new OpLeftJoin(new OpDistinct(of1
								.getSubOperator()), op2, op.getJoinVars());
					} else {
						olj = new OpLeftJoin(of1.getSubOperator(), op2, op
								.getJoinVars());
					}
					olj.setProjectVariables(op.getProjectVariables());
					return new OpFlood(olj, of1.getHashedBy());
				}
			} else {
				Operator olj;
				if (dLeft) {
					olj = new OpLeftJoin(
							new OpDistinct(of1.getSubOperator()), op2, op
									.getJoinVars());
				} else {
					olj = new OpLeftJoin(of1.getSubOperator(), op2, op
							.getJoinVars());
				}
				olj.setProjectVariables(op.getProjectVariables());
				return new OpFlood(olj, of1.getHashedBy());
			}
		} else if (op1 instanceof OpRemote && op2 instanceof OpFlood) {
			OpRemote or = (OpRemote) op1;
			OpFlood of = (OpFlood) op2;

			if (or.getHashedBy() != null && or.getHashedBy().equals(of.getHashedBy())) {
				Operator olj = new OpLeftJoin(or.getSubOperator(), of
						.getSubOperator(), op.getJoinVars());
				olj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(olj, or.getServer(), or.getHashedBy());
			} else {
				Operator olj = new OpLeftJoin(or.getSubOperator(), of, op
						.getJoinVars());
				olj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(olj, or.getServer(), or.getHashedBy());
			}
		} else if (op1 instanceof OpFlood && op2 instanceof OpRemote) {
			OpFlood of = (OpFlood) op1;
			OpRemote or = (OpRemote) op2;

			if (of.getHashedBy() != null && of.getHashedBy().equals(or.getHashedBy())) {
				Operator olj;
				if (dLeft) {
					olj = new OpLeftJoin(new OpDistinct(of.getSubOperator()),
							or.getSubOperator(), op.getJoinVars());
				} else {
					olj = new OpLeftJoin(of.getSubOperator(), or
							.getSubOperator(), op.getJoinVars());
				}
				olj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(olj, or.getServer(), or.getHashedBy());
			} else {
				Operator olj;
				if (dLeft) {
					olj = new OpLeftJoin(new OpDistinct(of), or
							.getSubOperator(), op.getJoinVars());
				} else {
					olj = new OpLeftJoin(of, or.getSubOperator(), op
							.getJoinVars());
				}
				olj.setProjectVariables(op.getProjectVariables());
				return new OpRemote(olj, or.getServer(), or.getHashedBy());
			}
		} else {
			throw new RuntimeException("Cannot evaluate operator "
					+ new OpLeftJoin(op1, op2, op.getJoinVars()) + " remotely");
		}
	}

	/**
	 * The limit, plus the offset, is passed down for leaves to apply per server; the outer slice
	 * stays because per-server limits add up, e.g. limit 10 over 3 servers can return 30 rows.
	 */
	private Operator transform(OpSlice op) {
		// Example: offset 5 and limit 10 give 15, because each server must also return the rows
		// the outer slice skips. Offset 0 keeps 10. A limit of -1 gives -1 whatever the offset.
		_limit = op.getOffset() > 0 && op.getLimit() != -1 ? op.getOffset() + op.getLimit()
				: op.getLimit();
		Operator sub = transform(op.getSubOperator());

		// The slice always wraps the placed subtree from outside, with the original offset and
		// limit.
		return new OpSlice(sub, op.getOffset(), op.getLimit());
	}

	/**
	 * Reduced leaves the pending limit for its child and moves inside the child's placement. The
	 * remote form is rebuilt with the two-argument constructor, so the child's hash node is not
	 * passed on.
	 */
	private Operator transform(OpReduced op) {
		Operator op1 = transform(op.getSubOperator());
		if (op1 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			return new OpRemote(new OpReduced(or1.getSubOperator()), or1
					.getServer());
		} else if (op1 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;
			return new OpFlood(new OpReduced(of1.getSubOperator()), of1
					.getHashedBy());
		} else {
			return new OpReduced(op1);
		}
	}

	private Operator transform(OpDistinct op) {
		// The limit is kept for this level and cleared for the subtree. Leaves below then fetch
		// unlimited rows, and the slice applies only after duplicates are removed.
		int limit = _limit;
		_limit = -1;
		Operator op1 = transform(op.getSubOperator());
		if (op1 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			// Remote: both the distinct and the slice run at the server, keeping its server and
			// hash node.
			if (limit != -1) {
				return new OpRemote(new OpSlice(new OpDistinct(or1
						.getSubOperator()), -1, limit), or1.getServer(), or1
						.getHashedBy());
			} else {
				return new OpRemote(new OpDistinct(or1.getSubOperator()), or1
						.getServer(), or1.getHashedBy());
			}
		} else if (op1 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;
			// Flood: each server removes its own duplicates and keeps up to the limit, and an
			// outer distinct removes rows that recur across servers. Example: limit 10 on 3
			// servers gives the outer distinct at most 30 rows.
			if (limit != -1) {
				return new OpDistinct(new OpFlood(new OpSlice(new OpDistinct(of1
						.getSubOperator()), -1, limit), of1.getHashedBy()));
			} else {
				return new OpDistinct(new OpFlood(new OpDistinct(of1
						.getSubOperator()), of1.getHashedBy()));
			}
		} else if (op1 instanceof OpDistinct) {
			return op1;
		} else {
			// Any other child, e.g. a local union, is deduplicated and sliced locally.
			if (limit != -1) {
				return new OpSlice(new OpDistinct(op1), -1, limit);
			} else {
				return new OpDistinct(op1);
			}
		}
	}

	private Operator transform(OpFilter op) {
		// A filter drops rows, so the limit is cleared for the subtree and applied only over
		// filtered rows, in the same place as the filter.
		int limit = _limit;
		_limit = -1;
		Operator op1 = transform(op.getSubOperator());

		// Remote or flood: the filter, then the slice, move into the placement, so each server
		// filters its own rows.
		if (op1 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			if (limit != -1) {
				return new OpRemote(new OpSlice(new OpFilter(op.getFilter(),
						or1.getSubOperator()), -1, limit), or1.getServer(), or1
						.getHashedBy());
			} else {
				return new OpRemote(new OpFilter(op.getFilter(), or1
						.getSubOperator()), or1.getServer(), or1.getHashedBy());
			}
		} else if (op1 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;

			if (limit != -1) {
				return new OpFlood(new OpSlice(new OpFilter(op.getFilter(), of1
						.getSubOperator()), -1, limit), of1.getHashedBy());
			} else {
				return new OpFlood(new OpFilter(op.getFilter(), of1
						.getSubOperator()), of1.getHashedBy());
			}
		} else if (op1 instanceof OpDistinct) {
			OpDistinct od = (OpDistinct) op1;
			if (od.getSubOperator() instanceof OpFlood) {
				OpFlood of1 = (OpFlood) od.getSubOperator();
				if (limit != -1) {
					return new OpDistinct(new OpFlood(new OpSlice(
							new OpFilter(op.getFilter(), of1.getSubOperator()),
							-1, limit), of1.getHashedBy()));
				} else {
					return new OpDistinct(new OpFlood(new OpFilter(op
							.getFilter(), of1.getSubOperator()), of1
							.getHashedBy()));
				}
			}
		}

		// Fallback: the filter runs locally over the transformed child, with the extra false
		// argument that the placed forms do not pass.
		if (limit != -1) {
			return new OpSlice(new OpFilter(op.getFilter(), op1, false), -1,
					limit);
		} else {
			return new OpFilter(op.getFilter(), op1, false);
		}
	}

	/**
	 * As with distinct, a limit below the order would keep each server's first rows in index
	 * order, so it is cleared for the subtree and applied by the outer slice.
	 */
	private Operator transform(OpOrder op) {
		_limit = -1;
		Operator op1 = transform(op.getSubOperator());
		// A remote child is ordered at its server, keeping its server and hash node.
		if (op1 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;

			return new OpRemote(new OpOrder(or1.getSubOperator(), op
					.getOrderBy()), or1.getServer(), or1.getHashedBy());
		} else if (op1 instanceof OpFlood) {
			// Each server sorts its own rows, and OpMergeSort merges the sorted per-server streams
			// into one order.
			OpFlood of1 = (OpFlood) op1;

			return new OpMergeSort(new OpFlood(new OpOrder(of1.getSubOperator(),
					op.getOrderBy()), of1.getHashedBy()));
		} else if (op1 instanceof OpDistinct) {
			// For a distinct over a flood, the order is pushed into each server under the
			// distinct, and the merge sort wraps the distinct.
			OpDistinct od = (OpDistinct) op1;
			if (od.getSubOperator() instanceof OpFlood) {
				OpFlood of1 = (OpFlood) od.getSubOperator();
				return new OpMergeSort(new OpDistinct(new OpFlood(new OpOrder(
						of1.getSubOperator(), op.getOrderBy()), of1
						.getHashedBy())));
			}
		}

		// Any other child is ordered locally.
		return new OpOrder(op1, op.getOrderBy());
	}

	/**
	 * Projection moves into the child's placement, keeping its server and hash node, or goes under
	 * a distinct over a flood. The pending limit passes through to the child unchanged.
	 */
	private Operator transform(OpProject op) {
		Operator op1 = transform(op.getSubOperator());

		if (op1 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			return new OpRemote(new OpProject(or1.getSubOperator(), op
					.getProjectVariables()), or1.getServer(), or1.getHashedBy());
		} else if (op1 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;

			return new OpFlood(new OpProject(of1.getSubOperator(), op
					.getProjectVariables()), of1.getHashedBy());
		} else if (op1 instanceof OpDistinct) {
			OpDistinct od = (OpDistinct) op1;
			if (od.getSubOperator() instanceof OpFlood) {
				OpFlood of1 = (OpFlood) od.getSubOperator();

				return new OpDistinct(new OpFlood(new OpProject(of1
						.getSubOperator(), op.getProjectVariables()), of1
						.getHashedBy()));
			}
		}

		return new OpProject(op1, op.getProjectVariables());
	}

	/**
	 * Only the child is placed; the template is applied locally around whatever placement comes
	 * back, and the limit passes through unchanged.
	 */
	private Operator transform(OpConstruct op) {
		Operator op1 = transform(op.getSubOperator());

		return new OpConstruct(op1, op.getConstructTemplate());
	}

	/**
	 * As with construct, only the child is placed and the node list stays local.
	 */
	private Operator transform(OpDescribe op) {
		Operator op1 = transform(op.getSubOperator());

		return new OpDescribe(op1, op.getDescribeNodes());
	}

	private Operator transform(OpAsk op) {
		// One row is enough to answer, so every leaf below is sliced to one row unless an operator
		// in between clears the limit.
		_limit = 1;
		Operator op1 = transform(op.getSubOperator());

		if (op1 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			return new OpRemote(new OpAsk(or1.getSubOperator()), or1
					.getServer(), or1.getHashedBy());
		} else if (op1 instanceof OpFlood) {
			// Each server evaluates the ask on its own rows, and OpOrStream combines the
			// per-server answers.
			OpFlood of1 = (OpFlood) op1;

			return new OpOrStream(new OpFlood(new OpAsk(of1.getSubOperator()),
					of1.getHashedBy()));
		} else {
			return new OpAsk(op1);
		}
	}

	/**
	 * The pending limit goes to both children as it stands. Because _limit is not restored, a
	 * value cleared while transforming the left child stays cleared for the right.
	 */
	private Operator transform(OpUnion op) {
		Operator op1 = transform(op.getLeftOperator());
		Operator op2 = transform(op.getRightOperator());
		boolean dLeft = false;
		boolean dRight = false;
		// A distinct on either side is stripped and flagged so the placements can be matched. It
		// is reapplied only in the branches that involve a flood.
		if (op1 instanceof OpDistinct) {
			op1 = ((OpDistinct) op1).getSubOperator();
			dLeft = true;
		}
		if (op2 instanceof OpDistinct) {
			op2 = ((OpDistinct) op2).getSubOperator();
			dRight = true;
		}
		if (op1 instanceof OpRemote && op2 instanceof OpRemote) {
			OpRemote or1 = (OpRemote) op1;
			OpRemote or2 = (OpRemote) op2;
			if (or1.getServer() == or2.getServer()) {
				// Same server and the same non-null hash node: one remote union keyed by that
				// node.
				if (or1.getHashedBy() != null && or1.getHashedBy().equals(or2.getHashedBy())) {
					return new OpRemote(new OpUnion(or1.getSubOperator(), or2
							.getSubOperator()), or1.getServer(), or1
							.getHashedBy());
				} else {
					// Same server with other keys: each side is wrapped in OpHashOn with its own
					// hash node, and the remote carries none.
					return new OpRemote(new OpUnion(new OpHashOn(or1
							.getSubOperator(), or1.getHashedBy()),
							new OpHashOn(or2.getSubOperator(), or2
									.getHashedBy())), or1.getServer());
				}
			} else {
				// Different servers: the left remote is nested, and the union runs at the right's
				// server.
				return new OpRemote(new OpUnion(or1, or2.getSubOperator()), or2
						.getServer());
			}
		} else if (op1 instanceof OpFlood && op2 instanceof OpFlood) {
			OpFlood of1 = (OpFlood) op1;
			OpFlood of2 = (OpFlood) op2;
			// Floods with the same non-null key merge into one flood, with each side's distinct
			// restored around its bare subtree.
			if (of1.getHashedBy() != null && of1.getHashedBy().equals(of2.getHashedBy())) {
				Operator left = of1.getSubOperator();
				Operator right = of2.getSubOperator();
				if (dLeft)
					left = new OpDistinct(left);
				if (dRight)
					right = new OpDistinct(right);
				return new OpFlood(new OpUnion(left, right), of1.getHashedBy());
			} else {
				// Otherwise the two floods stay separate and are unioned locally.
				Operator left = of1;
				Operator right = of2;
				if (dLeft)
					left = new OpDistinct(left);
				if (dRight)
					right = new OpDistinct(right);
				return new OpUnion(left, right);
			}
		} else if (op1 instanceof OpFlood && op2 instanceof OpRemote) {
			// A mixed pair runs at the remote side's server. The remote subtree goes in OpHashOn
			// as the first operand and the whole flood is nested as the second, so for a flood on
			// the left the operand order is swapped.
			OpRemote or = (OpRemote) op2;
			if (dLeft) {
				return new OpRemote(new OpUnion(new OpHashOn(or
						.getSubOperator(), or.getHashedBy()), new OpDistinct(
						op1)), or.getServer());
			} else {
				return new OpRemote(new OpUnion(new OpHashOn(or
						.getSubOperator(), or.getHashedBy()), op1), or
						.getServer());
			}
		} else if (op1 instanceof OpRemote && op2 instanceof OpFlood) {
			// Same shape with the remote already on the left; only the right side's distinct flag
			// can apply here.
			OpRemote or = (OpRemote) op1;
			if (dRight) {
				return new OpRemote(new OpUnion(new OpHashOn(or
						.getSubOperator(), or.getHashedBy()), new OpDistinct(
						op2)), or.getServer());
			} else {
				return new OpRemote(new OpUnion(new OpHashOn(or
						.getSubOperator(), or.getHashedBy()), op2), or
						.getServer());
			}
		} else {
			throw new RuntimeException("Cannot remotely compute operator "
					+ new OpUnion(op1, op2));
		}
	}

	private Operator transform(OpKeyword op) {
		_hash = op.getNode();

		Operator sub = op;

		// The pending limit is applied directly to the keyword leaf.
		if (_limit != -1)
			sub = new OpSlice(sub, -1, _limit);

		// A constant keyword picks its server by hash, and the query goes only there. A variable
		// keyword floods every server tagged with that variable.
		if (!(_hash instanceof Variable)) {
			// If hashable, short circuit execution to remote server
			return new OpRemote(sub, _rmic.getServerFromHash(_hash), _hash);
		} else {
			return new OpFlood(sub, _hash);
		}
	}

	/**
	 * Places a quad leaf by looking for a position the index can use as key. A constant there pins
	 * the quad to that constant's server, a join literal keys a flood by its join variable, and
	 * with neither the quad floods. Each placed leaf wraps the original oq, or its filter form for
	 * a ranged quad with no index; the substituted quad only steers the choice.
	 */
	private Operator transform(OpQuad oq) {
		Quad q = oq.getQuad();

		// On a join's right side, each join variable becomes its join literal, marking positions
		// bound from the left. Example: join vars [?o] turn (?o, :q, ?x, ?c) into (join literal of
		// ?o, :q, ?x, ?c).
		if (_joinVars != null && _right) {
			for (Variable v : _joinVars) {
				q = replace(q, v, v.toJoinLiteral());
			}
		}

		Variable r = null;
		// For a ranged quad, r is the first variable of its first range operator. Answerability is
		// then asked for the pattern together with that range variable.
		if (oq instanceof OpRangedQuad) {
			r = ((OpRangedQuad) oq).getRangeOperators().get(0).getVariables().get(0);
		}
		Node[] na = q.toArray();
		Node hash = null;
		int server = -1;
		// check if unbound
		boolean open = true;
		// check if a hash key is found
		for (int i = 0; i < na.length; i++) {
			// A join-literal position can key the quad by its join variable, but it does not stop
			// the scan. Example: if position 0 (the join literal of ?o) is answerable, hash
			// becomes ?o; if position 1 (:q) is answerable too, :q replaces it and the loop stops.
			if (Variable.isJoinLiteral(na[i])) {
				open = false;
				boolean joinvar;
				if (r != null) {
					joinvar = _pm.isAnswerable(q, r,
							IndexPatternMatcher.Element.values()[i]);
				} else {
					joinvar = _pm.isAnswerable(q,
							IndexPatternMatcher.Element.values()[i]);
				}
				if (joinvar) {
					hash = Variable.fromJoinLiteral((Literal) na[i]);
				}
			} else if (!(na[i] instanceof Variable)) {
				open = false;
				// The server is computed tentatively and rolled back when this position cannot key
				// the pattern. So server stays -1 unless hash is a constant, which is how the
				// branch below tells a constant key from a join-variable key.
				int old = server;
				server = _rmic.getServerFromHash(na[i]);
				boolean found;
				if (r != null) {
					found = _pm.isAnswerable(q, r,
							IndexPatternMatcher.Element.values()[i]);
				} else {
					found = _pm.isAnswerable(q,
							IndexPatternMatcher.Element.values()[i]);
				}

				if (found) {
					hash = na[i];
					break;
				} else {
					server = old;
				}
			}
		}

		if (open) {
			// if no hash, flood
			if (oq instanceof OpRangedQuad) {
				// The matcher names the position the ranged pattern is hashed by, and the flood is
				// tagged with the variable there. With no index for the pattern, the quad becomes
				// its filter form, keeps its projected variables and goes through the filter
				// transform, which takes over the pending limit.
				try {
					IndexPatternMatcher.Element o = _pm.getHashedBy(oq
							.getQuad(), r);
					if (_limit != -1) {
						return new OpFlood(new OpSlice(oq, -1, _limit),
								na[o.ordinal()]);
					} else {
						return new OpFlood(oq, na[o.ordinal()]);
					}
				} catch (UnsupportedIndexException e) {
					OpRangedQuad orq = (OpRangedQuad) oq;
					OpFilter of = orq.toFilterOperator();
					of.setProjectVariables(orq.getProjectVariables());
					return transform(of);
				}
			} else {
				// A plain open quad floods tagged by its node at position 0.
				if (_limit != -1) {
					return new OpFlood(new OpSlice(oq, -1, _limit), na[0]);
				} else {
					return new OpFlood(oq, na[0]);
				}
			}
		} else {
			// if the hash key is a non-variable, execute remotely
			if (hash != null) {
				// A set server means the key is a constant, so the quad goes to that one server.
				// Example: (?s, :p, ?o, ?c) with position 1 answerable gives OpRemote(oq, server
				// of :p, :p).
				if (server != -1) {
					if (_limit != -1) {
						return new OpRemote(new OpSlice(oq, -1, _limit),
								server, hash);
					} else {
						return new OpRemote(oq, server, hash);
					}
				} else {
					// No server means the key is a join variable, so the quad floods every server
					// tagged by it. A left side flooded by the same variable can then join inside
					// one flood.
					if (_limit != -1) {
						return new OpFlood(new OpSlice(oq, -1, _limit), hash);
					} else {
						return new OpFlood(oq, hash);
					}
				}
			} else {
				// No position could key the pattern: a ranged quad is handled as in the open case.
				if (oq instanceof OpRangedQuad) {
					try {
						IndexPatternMatcher.Element o = _pm.getHashedBy(oq
								.getQuad(), r);
						if (_limit != -1) {
							return new OpFlood(new OpSlice(oq, -1, _limit), na[o
									.ordinal()]);
						} else {
							return new OpFlood(oq, na[o.ordinal()]);
						}
					} catch (UnsupportedIndexException e) {
						OpRangedQuad orq = (OpRangedQuad) oq;
						OpFilter of = orq.toFilterOperator();
						of.setProjectVariables(orq.getProjectVariables());
						return transform(of);
					}
				} else if (oq instanceof OpQuad) {
					// A plain quad takes its flood key from the matcher's choice for the whole
					// substituted pattern. The choice is asked once per constant position, with
					// the same result each time. With only join literals present, no position
					// qualifies and the flood gets a null key. A missing index is rethrown
					// unchecked.
					for (int i = 0; i < na.length; i++) {
						if (!(na[i] instanceof Variable)
								&& !Variable.isJoinLiteral(na[i])) {
							try {
								IndexPatternMatcher.Element h = _pm
										.getHashedBy(q);
								hash = na[h.ordinal()];
							} catch (UnsupportedIndexException e) {
								throw new RuntimeException(e);
							}
						}
					}

					if (_limit != -1) {
						return new OpFlood(new OpSlice(oq, -1, _limit), hash);
					} else {
						return new OpFlood(oq, hash);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new quad in which each of q's four positions equal to v is replaced by n, so a
	 * variable that occurs twice is replaced in both places. The array is filled in subject,
	 * predicate, object, context order before Quad.fromArray.
	 */
	private Quad replace(Quad q, Variable v, Node n) {
		Node[] quad = new Node[4];
		if (q.getSubject().equals(v)) {
			quad[0] = n;
		} else {
			quad[0] = q.getSubject();
		}
		if (q.getPredicate().equals(v)) {
			quad[1] = n;
		} else {
			quad[1] = q.getPredicate();
		}
		if (q.getObject().equals(v)) {
			quad[2] = n;
		} else {
			quad[2] = q.getObject();
		}
		if (q.getContext().equals(v)) {
			quad[3] = n;
		} else {
			quad[3] = q.getContext();
		}

		return Quad.fromArray(quad);
	}
}
