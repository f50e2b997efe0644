package org.dorvitor.module.standard;

import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.urii.IDorviTorException;

/**
 * A mapping that can only be bound once something else exists, such as the space it imports.
 */
public interface ILateBound {

	/**
	 * True once bound; StandardSpace calls bind only on a mapping for which this is false.
	 */
	boolean isBound();

	/** The endpoint to map in its place; throws while it cannot be bound yet. */
	IStandardEndpoint bind(NKFLifecycleEventContextImpl aContext) throws IDorviTorException;
}
