// Stand-in for the platform's filter builder: turns a filter condition on an entity into a query filter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	/** Builds the filter: the rows in order, each joined to the ones before by its logic (and by default). */
	public void buildFilter() {
		qFilter = null;
		if (condition == null || condition.getFilterRow() == null) {
			return;
		}
		for (FilterCondition.FilterRow row : condition.getFilterRow()) {
			List<Object> values = row.getValue();
			String cp = row.getCompareType() == null ? "=" : row.getCompareType();
			Object value = cp.contains("in") ? values : values == null || values.isEmpty() ? null : values.get(0);
			QFilter f = new QFilter(row.getFieldName(), cp, value);
			if (qFilter == null) {
				qFilter = f;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter = qFilter.or(f);
			} else {
				qFilter = qFilter.and(f);
			}
		}
	}

	/** The built filter, or null when the condition has no rows (nothing is filtered out). */
	public QFilter getQFilter() {
		return qFilter;
	}
}
