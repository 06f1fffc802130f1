// Stand-in for the host's entry grid: selected and focused rows, page size, cell styles, and the listeners of row binding and hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

	private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
	private int[] selectRows = new int[0];
	private int[] selectedBefore = new int[0];
	private int pageRows = 50;

	public void addDataBindListener(EntryGridBindDataListener listener) {
		if (!bindListeners.contains(listener)) {
			bindListeners.add(listener);
		}
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		if (!hyperListeners.contains(listener)) {
			hyperListeners.add(listener);
		}
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	/** Selects the rows (a person's ticks) and moves the focus to one of them. */
	public void selectRows(int[] rows, int focusRow) {
		this.selectedBefore = selectRows;
		this.selectRows = rows.clone();
		if (view != null && view.getModel() != null) {
			view.getModel().setEntryCurrentRowIndex(key, focusRow);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("select", key);
		r.put("rows", Arrays.toString(rows));
		record(r);
	}

	/** Host: the grid shows its rows again; where a selected row is gone, the rows selected before it are selected. */
	public void refresh(int rowCount) {
		for (int row : selectRows) {
			if (row >= rowCount) {
				selectRows = selectedBefore;
				return;
			}
		}
	}

	public void clearEntryState() {
		selectRows = new int[0];
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("clearSelection", key);
		record(r);
	}

	public int getPageRow() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public void setCellStyle(List<CellStyle> styles) {
		List<Object> cells = new ArrayList<>();
		for (CellStyle s : styles) {
			Map<String, Object> c = new LinkedHashMap<>();
			c.put("row", s.getRow());
			c.put("field", s.getFieldKey());
			c.put("foreColor", s.getForeColor());
			cells.add(c);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("cellStyle", key);
		r.put("cells", cells);
		record(r);
	}

	/** Host: the listeners told when rows of this grid are bound. */
	public List<EntryGridBindDataListener> getBindListeners() {
		return bindListeners;
	}

	public List<HyperLinkClickListener> getHyperListeners() {
		return hyperListeners;
	}
}
