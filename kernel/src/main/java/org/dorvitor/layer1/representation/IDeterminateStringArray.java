package org.dorvitor.layer1.representation;

/**
 * A fixed list of strings, such as a command line; the kernel makes one from text split on
 * white space.
 */
public interface IDeterminateStringArray {

    /**
     * The strings in their fixed order, one per element.
     */
    String[] getStringArray();
}
