package org.semanticweb.yars2.query.element;

import java.io.Serializable;

/**
 * A part of a query pattern; toString gives it in SPARQL.
 */
public interface Element extends Serializable {
}
