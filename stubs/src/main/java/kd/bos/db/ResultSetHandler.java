// Stand-in for the platform's result set callback: reads a JDBC result set into an answer.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
