/*
 * Escapes and unescapes active URI argument values using percent escapes with two hex digits.
 */
package org.dorvitor.layer0.urii;

/**
 * Escapes the characters that are special inside active URI arguments as %XX.
 */
public class ActiveURIEncoding
	{
	private static final char[] sHex = "0123456789ABCDEF".toCharArray();

	private ActiveURIEncoding()
		{
		}

	/**
	 * Gives the value of one hex digit in either case, and -1 for any other character.
	 */
	public static int toHex(char aChar)
		{
		if (aChar >= '0' && aChar <= '9')
			{
			return aChar - '0';
			}
		if (aChar >= 'A' && aChar <= 'F')
			{
			return aChar - 'A' + 10;
			}
		if (aChar >= 'a' && aChar <= 'f')
			{
			return aChar - 'a' + 10;
			}
		return -1;
		}

	public static String encode(String aValue)
		{
		StringBuilder result = new StringBuilder(aValue.length() + 16);
		for (int i = 0; i < aValue.length(); i++)
			{
			char c = aValue.charAt(i);
			// Control characters and the separators are escaped, so "a b+c" encodes to
			// "a%20b%2Bc"; every escaped character is at most 0x40, so c >> 4 stays within 0..4.
			if (c < 0x20 || c == '%' || c == '+' || c == '@' || c == '(' || c == ')' || c == ',' || c == ' ')
				{
				result.append('%').append(sHex[c >> 4]).append(sHex[c & 0xF]);
				}
			else
				{
				result.append(c);
				}
			}
		return result.toString();
		}

	public static String decode(String aValue)
		{
		// A string without % is returned without copying.
		if (aValue.indexOf('%') < 0)
			{
			return aValue;
			}
		StringBuilder result = new StringBuilder(aValue.length());
		for (int i = 0; i < aValue.length(); i++)
			{
			char c = aValue.charAt(i);
			// Only a % followed by two hex digits is unescaped; a stray or short % is copied as
			// is, and i += 2 skips the digits.
			if (c == '%' && i + 2 < aValue.length() && toHex(aValue.charAt(i + 1)) >= 0 && toHex(aValue.charAt(i + 2)) >= 0)
				{
				result.append((char)(toHex(aValue.charAt(i + 1)) * 16 + toHex(aValue.charAt(i + 2))));
				i += 2;
				}
			else
				{
				result.append(c);
				}
			}
		return result.toString();
		}
	}
