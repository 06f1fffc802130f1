// Stand-in for the host platform's time service: the run's clock (the scenario's date when given).
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.HostContext;

public class TimeServiceHelper {

	public static Date now() {
		return HostContext.now();
	}
}
