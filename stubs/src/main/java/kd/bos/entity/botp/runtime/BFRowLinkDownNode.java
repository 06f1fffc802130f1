// Stand-in for the host platform's downstream link node: a bill-flow row and the target rows pushed from it.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode {

	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

	public BFRowLinkDownNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The direct target rows, each with its own targets. */
	public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
		return tNodes;
	}
}
