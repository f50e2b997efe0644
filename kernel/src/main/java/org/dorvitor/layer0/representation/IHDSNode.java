package org.dorvitor.layer0.representation;

import java.util.List;

/**
 * A hierarchical data structure node queried by XPath.
 */
public interface IHDSNode
	{
	Object getFirstNode(String aXPath);
	Object getFirstValue(String aXPath);
	List<IHDSNode> getNodes(String aXPath);
	}
