// Stand-in for the platform's filter condition: the rows of a filter set up on a form, kept as JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON form: {"filterRow": [{"fieldName": "billentry.qty", "compareType": ">", "value": [10],
 * "logic": "and"}, ...]}; compareType takes the filter operators (=, !=, >, >=, <, <=, in, not in,
 * like, is null, is not null), logic ("and" or "or") joins a row to the rows before it.
 */
public class FilterCondition {

	private List<FilterRow> filterRow = new ArrayList<>();

	public List<FilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<FilterRow> filterRow) {
		this.filterRow = filterRow;
	}

	public static class FilterRow {

		private String fieldName;
		private String compareType;
		private List<Object> value = new ArrayList<>();
		private String logic;

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public List<Object> getValue() {
			return value;
		}

		public void setValue(List<Object> value) {
			this.value = value;
		}

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}
	}
}
