/*
 * Routes each request by its verb to one handler method; subclasses override the handlers they
 * support, and the rest throw an NKFException that names this endpoint and the request. META goes
 * to the onMeta inherited from StandardEndpointImpl, which answers by default.
 */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;

/**
 * An endpoint that answers each verb with its own method; a verb it does not override fails.
 */
public abstract class StandardAccessorImpl extends StandardEndpointImpl {

	public void onRequest(INKFRequestContext aContext) throws Exception {
		// The verb must equal one constant exactly; any other value, including combined flags,
		// goes to the default branch.
		switch (aContext.getThisRequest().getVerb()) {
		case INKFRequestReadOnly.VERB_SOURCE:
			onSource(aContext);
			break;
		case INKFRequestReadOnly.VERB_SINK:
			onSink(aContext);
			break;
		case INKFRequestReadOnly.VERB_EXISTS:
			onExists(aContext);
			break;
		case INKFRequestReadOnly.VERB_DELETE:
			onDelete(aContext);
			break;
		case INKFRequestReadOnly.VERB_NEW:
			onNew(aContext);
			break;
		case INKFRequestReadOnly.VERB_META:
			onMeta(aContext);
			break;
		default:
			unsupported(aContext);
		}
	}

	public void onSource(INKFRequestContext aContext) throws Exception {
		unsupported(aContext);
	}

	public void onSink(INKFRequestContext aContext) throws Exception {
		unsupported(aContext);
	}

	public void onExists(INKFRequestContext aContext) throws Exception {
		unsupported(aContext);
	}

	public void onDelete(INKFRequestContext aContext) throws Exception {
		unsupported(aContext);
	}

	public void onNew(INKFRequestContext aContext) throws Exception {
		unsupported(aContext);
	}

	private void unsupported(INKFRequestContext aContext) throws NKFException {
		// The message uses toString of this endpoint and of the request.
		throw new NKFException(this + " does not support " + aContext.getThisRequest());
	}
}
