// Stand-in for the platform's data set engine entry: opens a context that bounds the data sets made in it.
package kd.bos.algo;

public final class Algo {

	private Algo() {
	}

	public static AlgoContext newContext() {
		return AlgoContext.open();
	}
}
