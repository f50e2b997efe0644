package org.dorvitor.module.standard;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

/**
 * The meta of a StandardSpace: its parts, the mapping behind each part id, and its state, such as
 * the problems found while commissioning.
 */
public class StandardSpaceMeta implements ISpaceMeta {

	private final String mName;
	private final String mDescription;
	/**
	 * Insertion order is kept, and a second putMapping for the same id replaces the earlier
	 * mapping.
	 */
	private final Map<String, IStandardEndpoint> mMappings = new LinkedHashMap<String, IStandardEndpoint>();
	private ISpaceElements mParts;
	private IRequestResponseFields mAdditionalFields = RequestResponseFieldsImpl.EMPTY;

	public StandardSpaceMeta(String aName, String aDescription, Object aIcon, Object aCategory) {
		mName = aName;
		mDescription = aDescription;
	}

	/** The mapping and absolute id of a part, or null. */
	public Object[] getMappingWithId(String aId) {
		IStandardEndpoint mapping = mMappings.get(aId);
		// Element 0 is the mapping and element 1 is the id as passed in.
		return mapping == null ? null : new Object[] { mapping, aId };
	}

	public void putMapping(String aId, IStandardEndpoint aMapping) {
		mMappings.put(aId, aMapping);
	}

	public void setParts(ISpaceElements aParts) {
		mParts = aParts;
	}

	public ISpaceElements getElements() {
		return mParts;
	}

	public void setAdditionalFields(IRequestResponseFields aFields) {
		mAdditionalFields = aFields;
	}

	@Override
	public String toString() {
		// A null description gives just the name. Otherwise the result is the name, one space,
		// then the description.
		return mName + (mDescription == null ? "" : " " + mDescription);
	}
}
