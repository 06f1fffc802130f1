// Stand-in for the host platform's user service: the current user and a user's departments, from the store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class UserServiceHelper {

	private UserServiceHelper() {
	}

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** A copy of the stored bos_user of the current user (all its fields), or a bare one holding only its id. */
	public static DynamicObject getCurrentUser(String selectProperties) {
		long id = getCurrentUserId();
		DynamicObject user = Store.load("bos_user", id);
		if (user == null) {
			user = new DynamicObject("bos_user");
			user.set("id", id);
		}
		return user;
	}

	/** Ids of the departments ("dpt") in the user's "entryentity" rows, in row order; sub-departments are not expanded. */
	public static List<Long> getUserDepartment(Long userId, boolean includeSub) {
		List<Long> depts = new ArrayList<>();
		DynamicObject user = userId == null ? null : Store.get("bos_user", userId);
		if (user != null) {
			for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
				DynamicObject dpt = row.getDynamicObject("dpt");
				if (dpt != null && !depts.contains(dpt.getLong("id"))) {
					depts.add(dpt.getLong("id"));
				}
			}
		}
		return depts;
	}
}
