/*
 * Holds one NKFException as a plain value; getException returns the stored instance, possibly
 * null.
 */
package org.dorvitor.layer1.representation;

import org.dorvitor.layer0.nkf.NKFException;

public class WrappedNKFException {

    NKFException mException;

    public WrappedNKFException(NKFException aException) {
        mException = aException;
    }

    public NKFException getException() {
        return mException;
    }
}
