package org.dorvitor.module.standard.builtin.branchmerge;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;

/**
 * Answers its "tag" param. Given a "space" it is an overlay: it claims every request and answers
 * what the same request answers in that space, with its tag appended.
 */
public class TagOverlay extends StandardAccessorImpl
    {
    /**
     * Null unless a "space" parameter was given. Null means plain accessor behaviour.
     */
    private ISpace mSpace;

    @Override
    public void setParameterRaw(String aName, Object aValue, IKernel aKernel) throws Exception
        {
        // Only an ISpace value makes this an overlay. Every other parameter, including "tag",
        // takes the standard path.
        if (aValue instanceof ISpace)
            mSpace = (ISpace)aValue;
        else
            super.setParameterRaw(aName, aValue, aKernel);
        }

    @Override
    public void onResolve(INKFResolutionContext aContext) throws Exception
        {
        // As an overlay it claims every request regardless of identifier.
        if (mSpace == null)
            super.onResolve(aContext);
        else
            aContext.createResolutionResponse(this);
        }

    @Override
    public void onSource(INKFRequestContext aContext) throws Exception
        {
        // Without a space the answer is the bare tag.
        String result = "";
        if (mSpace != null)
            {
            // The same request is reissued into mSpace. For example, inner "one" with tag "b"
            // gives "one b".
            INKFRequest request = aContext.getThisRequest().getIssuableClone();
            request.injectRequestScope(mSpace);
            result = aContext.issueRequest(request) + " ";
            }
        aContext.createResponseFrom(result + aContext.getParamValue("tag"));
        }
    }
