// Stand-in for the host platform's upstream link node: a bill-flow row and the source rows it was pushed from.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkUpNode {

	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The direct source rows. */
	public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		return sNodes;
	}

	/** Every row upstream of this one, nearest first. */
	public List<BFRowLinkUpNode> findAllSourceNodes() {
		List<BFRowLinkUpNode> out = new ArrayList<>();
		List<BFRowLinkUpNode> level = new ArrayList<>(sNodes.values());
		while (!level.isEmpty()) {
			List<BFRowLinkUpNode> next = new ArrayList<>();
			for (BFRowLinkUpNode n : level) {
				if (!out.contains(n)) {
					out.add(n);
					next.addAll(n.sNodes.values());
				}
			}
			level = next;
		}
		return out;
	}

	/** The upstream rows that lie in the table of the given id. */
	public List<BFRowLinkUpNode> findSourceNodes(Long tableId) {
		List<BFRowLinkUpNode> out = new ArrayList<>();
		for (BFRowLinkUpNode n : findAllSourceNodes()) {
			if (n.rowId.getMainTableId().equals(tableId)) {
				out.add(n);
			}
		}
		return out;
	}
}
