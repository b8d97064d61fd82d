// Stand-in for net.sourceforge.BplusJ.BplusJ.BufferFileException of the BplusJ library, which no registry serves.
// Own code: the exception for a tree file whose content is cut short.
package net.sourceforge.BplusJ.BplusJ;

public class BufferFileException extends BplusTreeException {
	private static final long serialVersionUID = 1L;

	public BufferFileException(String message) {
		super(message);
	}
}
