// Stand-in for the platform's data set row: values by field name (any case), converted on read.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Integer getInteger(String field);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(String field);

	Date getDate(String field);
}
