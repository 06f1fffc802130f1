// Stand-in for the platform's transactions: handles that journal the store's changes (see TXHandle); the single H2 connection commits each statement.
package kd.bos.db.tx;

public final class TX {

	private TX() {
	}

	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}

	public static TXHandle required(String name) {
		return new TXHandle();
	}
}
