package org.dorvitor.container.impl;

import static org.junit.Assert.assertEquals;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KernelTest
	{
	private Kernel mKernel;

	@Before
	public void boot() throws Exception
		{
		mKernel = new Kernel();
		mKernel.boot(new String[] { KernelTest.class.getResource("module.xml").toString() });
		}

	@After
	public void shutdown()
		{
		mKernel.shutdown();
		}

	private NKFLifecycleEventContextImpl transport(String aSpace)
		{
		StandardSpace space = mKernel.getSpace(aSpace);
		NKFLifecycleEventContextImpl result = new NKFLifecycleEventContextImpl(mKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
		result.setSpace(space, this);
		return result;
		}

	@Test
	public void accessorAnswersThroughTheKernel() throws Exception
		{
		NKFLifecycleEventContextImpl context = transport("kernel-test");
		INKFRequest request = context.createRequest("active:echo");
		request.addArgumentByValue("text", "world");
		request.setRepresentationClass(String.class);
		assertEquals("hello echo world", context.issueRequest(request));
		}
	}
