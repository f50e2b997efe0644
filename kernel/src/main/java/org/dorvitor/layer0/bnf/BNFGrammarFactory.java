/*
 * Builds identifier grammars as trees of choices: a group holds regex strings and nested groups.
 * createGrammar compiles each entry into a Pattern or a compiled subgroup, and a match succeeds
 * when any compiled entry accepts the whole identifier. The XML form reads identifier children of
 * active elements as literal prefixes and regex elements as raw patterns. A group has to go
 * through createGrammar before matching, because match reads only the compiled list.
 */
package org.dorvitor.layer0.bnf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Element;

/**
 * Builds identifier grammars from choices of regex alternatives.
 */
public class BNFGrammarFactory
	{
	private BNFGrammarFactory()
		{
		}

	public static IGrammarGroup createChoiceGroup(IGrammarGroup aParent)
		{
		Choice group = new Choice();
		if (aParent != null)
			{
			((Choice)aParent).mAlternatives.add(group);
			}
		return group;
		}

	public static IGrammarGroup createRegex(IGrammarGroup aGroup, String aRegex)
		{
		((Choice)aGroup).mAlternatives.add(aRegex);
		return aGroup;
		}

	public static IIdentifierGrammar createGrammar(IGrammarGroup aGroup, ILogger aLogger)
		{
		Choice group = (Choice)aGroup;
		// Compiling again replaces the list, so alternatives added after a compile take effect
		// only after the next one.
		group.mCompiled = new ArrayList<Object>(group.mAlternatives.size());
		for (Object alternative : group.mAlternatives)
			{
			if (alternative instanceof Choice)
				{
				group.mCompiled.add(createGrammar((Choice)alternative, aLogger));
				}
			else
				{
				try
					{
					group.mCompiled.add(Pattern.compile((String)alternative));
					}
				catch (PatternSyntaxException e)
					{
					// A bad regex is logged at severe level and left out, and the other
					// alternatives still match.
					aLogger.logRaw(1, BNFGrammarFactory.class, "invalid grammar regex [" + alternative + "]: " + e.getMessage());
					}
				}
			}
		return group;
		}

	public static IIdentifierGrammar createGrammar(Element aGrammar, ILogger aLogger)
		{
		IGrammarGroup group = createChoiceGroup(null);
		for (Element e = XMLUtils.getFirstChildElement(aGrammar); e != null; e = XMLUtils.getNextSiblingElement(e))
			{
			if (e.getNodeName().equals("active"))
				{
				for (Element c = XMLUtils.getFirstChildElement(e); c != null; c = XMLUtils.getNextSiblingElement(c))
					{
					if (c.getNodeName().equals("identifier"))
						{
						// Example: identifier res:/x becomes a quoted literal that matches res:/x
						// and res:/x+a=1 but not res:/xy.
						createRegex(group, Pattern.quote(XMLUtils.getText(c)) + "(\\+.*)?");
						}
					}
				}
			else if (e.getNodeName().equals("regex"))
				{
				createRegex(group, XMLUtils.getText(e));
				}
			}
		return createGrammar(group, aLogger);
		}

	private static class Choice implements IGrammarGroup, IIdentifierGrammar
		{
		private final List<Object> mAlternatives = new ArrayList<Object>();
		private List<Object> mCompiled = new ArrayList<Object>();

		public boolean match(String aIdentifier)
			{
			for (Object alternative : mCompiled)
				{
				// matches() needs the whole identifier to match, not just a part of it.
				if (alternative instanceof Pattern ? ((Pattern)alternative).matcher(aIdentifier).matches() : ((IIdentifierGrammar)alternative).match(aIdentifier))
					{
					return true;
					}
				}
			return false;
			}
		}
	}
