package com.zalbemex.jds;

/**
 * Internal base-class that must not be directly inherited from by end-users.
 * This class is a simple collection of the links attached to a stage.
 * 
 * @see	Stage
 */
class LinkCollection {
	/**
	 * Stage field for the input link collection.
	 */
	protected InputLink[] _inputLinks = null;
	
	/**
	 * Stage field for the output link collection.
	 */
	protected OutputLink[] _outputLinks = null;
	
	/**
	 * Stage field for the reference link collection.
	 */
	protected ReferenceLink[] _referenceLinks = null;
	
	/**
	 * Public constructor.
	 */
	public LinkCollection() {
	}

	/**
	 * Returns the number of input links attached to the stage
	 *
	 * @return		Number of input links.
	 */
	public final int getInputLinkCount() {
		// A null array means no links of that kind, so the count is 0 instead of an exception.
		return (_inputLinks == null) ? 0 : _inputLinks.length;
	}
	
	/**
	 * Returns the number of output links attached to the stage
	 *
	 * @return		Number of output links.
	 */
	public int getOutputLinkCount() {
		return (_outputLinks == null) ? 0 : _outputLinks.length;
	}

	/**
	 * Returns the number of reference links attached to the stage
	 *
	 * @return		Number of reference links.
	 */
	public int getReferenceLinkCount() {
		return (_referenceLinks == null) ? 0 : _referenceLinks.length;
	}
	
	/**
	 * Returns the attached input link with the specified index, or null if no link of that index
	 * exists.
	 *
	 * @param	index The index of the link. The index of input links start at zero.
	 * @return	Input link of that index or <code>null</code> if no link of that index exists.
	 */
	public final Link getInputLink(int index) {
		// An index out of range, including a negative one, gives null rather than an exception.
		return ((index >= 0) && (index < getInputLinkCount()))
			? _inputLinks[index]
			: null;
	}

	/**
	 * Returns the attached output link with the specified index, or null if no link of that index
	 * exists.
	 *
	 * @param	index The index of the link. The index of output links start at zero.
	 * @return	Output link of that index or <code>null</code> if no link of that index exists.
	 */
	public final Link getOutputLink(int index) {
		return ((index >= 0) && (index < getOutputLinkCount()))
			? _outputLinks[index]
			: null;
	}

	/**
	 * Returns the attached reference link with the specified index, or null if no link of that
	 * index exists.
	 *
	 * @param	index The index of the link. The index of reference links start at zero.
	 * @return	Reference link of that index or <code>null</code> if no link of that index exists.
	 */
	public final Link getReferenceLink(int index) {
		return ((index >= 0) && (index < getReferenceLinkCount()))
			? _referenceLinks[index]
			: null;
	}

	/**
	 * Returns the input link object with the specified name.
	 * 
	 * @param	name The name of the link.
	 * @return	The input link object or <code>null</code> if not found.
	 */
	public final Link getInputLink(String name) {
		return getLink(_inputLinks, name);
	}

	/**
	 * Returns the output link object with the specified name.
	 * 
	 * @param	name The name of the link.
	 * @return	The output link object or <code>null</code> if not found.
	 */
	public final Link getOutputLink(String name) {
		return getLink(_outputLinks, name);
	}

	/**
	 * Returns the reference link object with the specified name.
	 * 
	 * @param	name The name of the link.
	 * @return	The reference link object or <code>null</code> if not found.
	 */
	public final Link getReferenceLink(String name) {
		return getLink(_referenceLinks, name);
	}

	//**************************************************************************
	// Internal methods
	//**************************************************************************

	/* This method is only visible within this package (intentionnally left undocumented). */
	
	void resetMultipleRowCount() {
		// Clears the per-cycle row counts on every kind of link, so links that allow only one row
		// can take another.
		resetMultipleRowCount(_inputLinks);
		resetMultipleRowCount(_outputLinks);
		resetMultipleRowCount(_referenceLinks);
	}
	
	private void resetMultipleRowCount(Link[] links) {
		int linkCount = (links == null) ? 0 : links.length;
		
		// Every link must be an InternalLink, or the cast throws ClassCastException.
		for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
			((InternalLink) links[linkNumber]).resetMultipleRowCount();
		}
	}

	//**************************************************************************
	// Private methods
	//**************************************************************************
	
	private static final Link getLink(Link[] links, String name) {
		int linkCount = (links == null) ? 0 : links.length;
		
		for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
			// Names are compared case-sensitively, and the first match wins if names repeat. A
			// null name never matches.
			if (links[linkNumber].getName().equals(name)) {
				return links[linkNumber];
			}
		}
		
		// Also returned when there are no links of that kind.
		return null;
	}
}
