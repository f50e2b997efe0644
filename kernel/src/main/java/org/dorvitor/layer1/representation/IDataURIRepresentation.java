package org.dorvitor.layer1.representation;

import org.dorvitor.urii.IIdentifier;

/**
 * Identifier representation of a 'data:' URI.
 */
public interface IDataURIRepresentation extends IIdentifier {

}
