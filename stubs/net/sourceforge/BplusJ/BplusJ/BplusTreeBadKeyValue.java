// Stand-in for net.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue of the BplusJ library, which no registry serves.
// Own code: the exception for a key the tree cannot hold (wrong length).
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeBadKeyValue extends BplusTreeException {
	private static final long serialVersionUID = 1L;

	public BplusTreeBadKeyValue(String message) {
		super(message);
	}
}
