/*
 * A mapping created from an import element that holds only a space name. It starts unbound; bind
 * looks the name up among the kernel's spaces and keeps that space, and from then on onResolve
 * hands each request to it. It adds no parts and answers nothing itself.
 */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResolutionContextImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.ILateBound;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;

/**
 * An import mapping: it binds to the root space of that name once it exists, and then resolves
 * requests in it, pushed over the importing space.
 */
public class ImportImpl extends StandardEndpointImpl implements ILateBound {

	private final String mName;
	private ISpace mImported;

	public ImportImpl(String aSpaceName) {
		mName = aSpaceName;
	}

	public boolean isBound() {
		return mImported != null;
	}

	public IStandardEndpoint bind(NKFLifecycleEventContextImpl aContext) throws IDorviTorException {
		// The kernel is cast to its implementation to look spaces up by name; an unknown name
		// leaves the field null and throws.
		mImported = ((Kernel)aContext.getKernel()).getSpace(mName);
		if (mImported == null) {
			throw Utils.createFormattedException("EX_STD_IMPORT", "MSG_STD_IMPORT", aContext.getKernel().getLogger(), mName);
		}
		return this;
	}

	@Override
	public void onResolve(INKFResolutionContext aContext) throws Exception {
		// Before bind succeeds, this mapping resolves nothing.
		if (mImported != null) {
			((NKFResolutionContextImpl)aContext).resolveInto(mImported);
		}
	}

	@Override
	public ISpaceElements getParts(INKFRequestContext aContext) throws Exception {
		return null;
	}

	public void onRequest(INKFRequestContext aContext) throws Exception {
		// Resolution goes into the imported space, so a request that reaches this endpoint fails
		// with its name, as "import NAME".
		throw new NKFException(this + " answers no requests");
	}

	@Override
	public String toString() {
		return "import " + mName;
	}
}
