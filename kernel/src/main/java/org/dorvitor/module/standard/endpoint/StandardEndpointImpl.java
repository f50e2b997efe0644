/*
 * Shared base for standard mappings: parameters from the module file are stored as given, and
 * commissioning takes the id and grammar from them and records the kernel and the owning space.
 * postCommissionMapping later records the space's static scope. Resolution accepts a request aimed
 * at this endpoint's id, or else one whose verb is in the supported mask and whose identifier the
 * grammar matches. Subclasses call the declare methods to set the description and the verbs.
 */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.SimpleSpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestImpl;
import org.w3c.dom.Element;

/**
 * What accessors, transports and overlays share: parameters, id and grammar from the module file,
 * the owning space, and resolution of requests its grammar accepts, or that target its id.
 */
public abstract class StandardEndpointImpl implements IStandardEndpoint {

	private final ParametersImpl mParameters = new ParametersImpl();
	private IKernel mKernel;
	private StandardSpace mSpace;
	private IRequestScopeLevel mScope;
	private IIdentifierGrammar mGrammar;
	private String mId;
	private String mDescription;
	/**
	 * Default verb mask; onResolve ANDs it with a request's verb, and META reports it.
	 */
	private int mVerbs = 31;

	/** The kernel calls every endpoint concurrently, so this records nothing. */
	protected void declareThreadSafe() {
	}

	protected void declareDescription(String aDescription) {
		mDescription = aDescription;
	}

	/** The verbs, ORed, that this mapping resolves. */
	protected void declareSupportedVerbs(int aVerbs) {
		mVerbs = aVerbs;
	}

	public void setParameterRaw(String aName, Object aValue, IKernel aKernel) throws Exception {
		mParameters.setValue(aName, aValue);
	}

	public ParametersImpl getParameters() {
		return mParameters;
	}

	public void onCommissionEndpoint(IKernel aKernel, StandardSpace aSpace) throws Exception {
		mKernel = aKernel;
		mSpace = aSpace;
		Object id = mParameters.getValue("id");
		// Without an id parameter a generated one is used, built from the simple class name, such
		// as ep:ResourceAccessor/ followed by two hex hashes.
		mId = id != null ? id.toString() : Utils.generateUniqueEndpointIdentifier(aSpace, this, getClass().getSimpleName());
		Object grammar = mParameters.getValue("grammar");
		// Only an element-valued grammar is compiled; text or no value leaves the grammar null,
		// and such a mapping then matches only requests targeted at its id.
		if (grammar instanceof Element) {
			mGrammar = BNFGrammarFactory.createGrammar((Element)grammar, aKernel.getLogger());
		}
	}

	public void postCommissionMapping(IRequestScopeLevel aScope) throws Exception {
		mScope = aScope;
	}

	public void preDecommissionMapping(IRequestScopeLevel aScope) throws Exception {
	}

	public void onDecommissionEndpoint() throws Exception {
	}

	public void onResolve(INKFResolutionContext aContext) throws Exception {
		RequestImpl request = (RequestImpl)aContext.getRequestToResolve();
		// A targeted request is decided by id alone, ignoring verb and grammar; an untargeted one
		// needs a verb bit inside the mask, so a verb outside it gives 0 and no match.
		boolean match = request.getTargetEndpoint() != null ? request.getTargetEndpoint().equals(mId)
				: (request.getVerb() & mVerbs) != 0 && mGrammar != null && mGrammar.match(request.getIdentifier());
		if (match) {
			aContext.createResolutionResponse(this);
		}
	}

	public ISpaceElements getParts(INKFRequestContext aContext) throws Exception {
		// Adds one element to the space's meta, under this endpoint's id.
		return new SimpleSpaceElementsImpl(new SimpleIdentifierImpl(mId), this);
	}

	/** Answers META with this endpoint's meta and grammar. */
	public void onMeta(INKFRequestContext aContext) throws Exception {
		// The description stays null until declareDescription is called.
		aContext.createResponseFrom(new EndpointMetaImpl(toString(), mDescription, null, null, mVerbs, mGrammar, EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS));
	}

	public IKernel getKernel() {
		return mKernel;
	}

	public StandardSpace getSpace() {
		return mSpace;
	}

	/** The static scope of the owning space, once commissioned. */
	protected IRequestScopeLevel getScope() {
		return mScope;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + mId + "]";
	}
}
