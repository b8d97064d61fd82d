// Stand-in for net.sourceforge.BplusJ.BplusJ.BplusTreeException of the BplusJ library, which no registry serves.
// Own code: the base of its exceptions: the tree or its file is not usable.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeException extends Exception {
	private static final long serialVersionUID = 1L;

	public BplusTreeException(String message) {
		super(message);
	}
}
