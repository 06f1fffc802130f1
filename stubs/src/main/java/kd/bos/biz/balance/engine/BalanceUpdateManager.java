// Stand-in for the platform's balance update manager: the update rules of a balance table.
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BalanceUpdateManager {

	/** The stored bal_updaterule records of the balance table, in store order. */
	public static List<UpdateRule> loadUpdateRule(String balanceEntity) {
		List<UpdateRule> rules = new ArrayList<>();
		for (DynamicObject rule : Store.query("bal_updaterule", new QFilter("balancetb", "=", balanceEntity))) {
			rules.add(new UpdateRule(rule));
		}
		return rules;
	}
}
