// Stand-in for the platform's data set context: closing it closes the data sets made on this thread meanwhile.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class AlgoContext implements AutoCloseable {

	private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

	private final AlgoContext outer;
	private final List<DataSet> dataSets = new ArrayList<>();

	private AlgoContext(AlgoContext outer) {
		this.outer = outer;
	}

	static AlgoContext open() {
		AlgoContext ctx = new AlgoContext(CURRENT.get());
		CURRENT.set(ctx);
		return ctx;
	}

	/** Host extra: called by each new data set. */
	public static void track(DataSet ds) {
		AlgoContext ctx = CURRENT.get();
		if (ctx != null) {
			ctx.dataSets.add(ds);
		}
	}

	@Override
	public void close() {
		for (DataSet ds : dataSets) {
			ds.close();
		}
		dataSets.clear();
		if (CURRENT.get() == this) {
			if (outer == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(outer);
			}
		}
	}
}
