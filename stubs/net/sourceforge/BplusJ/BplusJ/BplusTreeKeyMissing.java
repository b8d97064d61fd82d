// Stand-in for net.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing of the BplusJ library, which no registry serves.
// Own code: the exception for a key that is not in the tree.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeKeyMissing extends BplusTreeException {
	private static final long serialVersionUID = 1L;

	public BplusTreeKeyMissing(String message) {
		super(message);
	}
}
