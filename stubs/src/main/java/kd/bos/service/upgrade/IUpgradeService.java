// Stand-in for the host platform's upgrade hook: called before the upgrade's SQL file runs.
package kd.bos.service.upgrade;

public interface IUpgradeService {

	/** The host calls this before it runs {@code sqlFileName}; a service that does not take part has nothing to do. */
	default UpgradeResult beforeExecuteSqlWithResult(String version, String lastVersion, String dbType,
			String sqlFileName) {
		return new UpgradeResult();
	}
}
