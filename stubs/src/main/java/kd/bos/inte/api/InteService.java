// Stand-in for the host platform's internationalisation service, answering from the store.
package kd.bos.inte.api;

import java.util.List;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class InteService implements IInteService {

	/** The stored inte_timezone marked "issystem", else the first stored one, else the host machine's zone. */
	@Override
	public DynamicObject getSysTimezone() {
		List<DynamicObject> zones = Store.loadAll("inte_timezone");
		for (DynamicObject zone : zones) {
			if (zone.getBoolean("issystem")) {
				return zone;
			}
		}
		if (!zones.isEmpty()) {
			return zones.get(0);
		}
		DynamicObject zone = new DynamicObject("inte_timezone");
		zone.set("number", TimeZone.getDefault().getID());
		return zone;
	}
}
