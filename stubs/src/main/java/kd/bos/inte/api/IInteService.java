// Stand-in for the host platform's internationalisation service: the system time zone.
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

	/** The system time zone as a stored inte_timezone object (its "number" is the zone id). */
	DynamicObject getSysTimezone();
}
