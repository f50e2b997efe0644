/*
 * Checks an element against report-style rules and turns the failures into text; each rule pairs
 * an XPath with a message id.
 */
package org.dorvitor.layer0.util;

import org.dorvitor.container.ILogger;
import org.w3c.dom.Element;

/**
 * Validates an element against (XPath, messageId) rules; a rule fails when its XPath matches a node.
 */
public class FastSchematron
	{
	private FastSchematron()
		{
		}

	public static PairList validate(Element aElement, PairList aRules)
		{
		PairList failures = new PairList(aRules.size());
		for (int i = 0; i < aRules.size(); i++)
			{
			// A rule fails when its XPath selects at least one node; failures keep rule order, and
			// an empty list means valid.
			if (!XMLUtils.evaluate(aElement, aRules.getValue1(i)).isEmpty())
				{
				failures.put(aRules.getValue1(i), aRules.getValue2(i));
				}
			}
		return failures;
		}

	public static String formatValidationError(PairList aFailures, ILogger aLogger)
		{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < aFailures.size(); i++)
			{
			if (i > 0)
				{
				result.append("\n");
				}
			// Each message gets its XPath as its only argument; lines are joined with newlines,
			// and no failures give an empty string.
			result.append(aLogger.format(aFailures.getValue2(i), new Object[] { aFailures.getValue1(i) }));
			}
		return result.toString();
		}
	}
