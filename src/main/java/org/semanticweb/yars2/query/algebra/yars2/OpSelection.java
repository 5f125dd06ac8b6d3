package org.semanticweb.yars2.query.algebra.yars2;

import org.semanticweb.yars2.query.algebra.Operator;

/**
 * This operator finds a bounded quad, if the operator has no variables, then it
 * results in all or nothing; if operator has a single variable, then all ground
 * terms are results for that variable.
 */
public abstract class OpSelection extends Operator {}
