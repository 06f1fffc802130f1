// Stand-in for the platform's database route: names a database; all routes share the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
