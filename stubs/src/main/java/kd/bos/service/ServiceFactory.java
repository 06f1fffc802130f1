// Stand-in for the host platform's service factory: the platform services the code asks for by interface.
package kd.bos.service;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteService;

public final class ServiceFactory {

	private ServiceFactory() {
	}

	/**
	 * Only IInteService here; the platform factory also serves other interfaces.
	 */
	public static <T> T getService(Class<T> type) {
		if (type == IInteService.class) {
			return type.cast(new InteService());
		}
		throw new IllegalArgumentException("no platform service " + type.getName());
	}
}
