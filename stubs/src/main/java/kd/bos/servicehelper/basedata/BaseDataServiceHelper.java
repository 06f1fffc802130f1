// Stand-in for the platform's base data service: org visibility of base data, unit conversions and exchange rates, from the store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	/**
	 * The base data an org may use: created by the org (createorg), assigned to it (useorg), or
	 * shared (no createorg).
	 */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		// The entity name is ignored here. The platform uses it to find the entity's base data
		// control strategy, so only these three cases of visibility are followed.
		return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId).or("createorg", "is null", null);
	}

	/** The base data of the entity that the org may use and that pass the filter, with the selected fields. */
	public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
		return QueryServiceHelper.query(entityName, selectFields, new QFilter[] {filter, getBaseDataFilter(entityName, orgId)});
	}

	/**
	 * The conversion from one unit to another for the material: a stored bd_measureunitconv
	 * {material, srcunit, desunit, numerator, denominator} (1 srcunit = numerator / denominator
	 * desunit), the material's own before a general one (no material); a conversion stored the
	 * other way round is turned over. The same unit converts 1:1; null when there is none.
	 */
	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
			return conv(srcUnitId, desUnitId, BigDecimal.ONE, BigDecimal.ONE);
		}
		DynamicObject general = null;
		for (DynamicObject c : Store.list("bd_measureunitconv")) {
			long src = c.getLong("srcunit_id");
			long des = c.getLong("desunit_id");
			boolean forward = src == id(srcUnitId) && des == id(desUnitId);
			boolean backward = src == id(desUnitId) && des == id(srcUnitId);
			if (!forward && !backward) {
				continue;
			}
			DynamicObject found = forward ? c
					: conv(srcUnitId, desUnitId, c.getBigDecimal("denominator"), c.getBigDecimal("numerator"));
			long material = c.getLong("material_id");
			if (material != 0L && material == id(materialId)) {
				return found;
			}
			if (material == 0L && general == null) {
				general = found;
			}
		}
		return general;
	}

	/**
	 * The rate that turns an amount in one currency into another on the date, from the stored
	 * bd_exrate {exratetable, sourcecurrency, targetcurrency, excval, effectdate} of the table: the
	 * latest rate effective on the date; a rate stored the other way round is inverted. The same
	 * currency gives 1; null when there is no rate.
	 */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
		if (id(srcCurrencyId) == id(tarCurrencyId)) {
			return BigDecimal.ONE;
		}
		DynamicObject best = null;
		boolean inverted = false;
		for (DynamicObject r : Store.query("bd_exrate", new QFilter("exratetable", "=", exRateTableId))) {
			long src = r.getLong("sourcecurrency_id");
			long tar = r.getLong("targetcurrency_id");
			boolean forward = src == id(srcCurrencyId) && tar == id(tarCurrencyId);
			boolean backward = src == id(tarCurrencyId) && tar == id(srcCurrencyId);
			Date effect = r.getDate("effectdate");
			if ((!forward && !backward) || (date != null && effect != null && effect.after(date))) {
				continue;
			}
			if (best == null || (effect != null && (best.getDate("effectdate") == null || effect.after(best.getDate("effectdate"))))) {
				best = r;
				inverted = backward;
			}
		}
		if (best == null) {
			return null;
		}
		BigDecimal rate = best.getBigDecimal("excval");
		return inverted ? BigDecimal.ONE.divide(rate, MathContext.DECIMAL64) : rate;
	}

	private static long id(Long id) {
		return id == null ? 0L : id;
	}

	private static DynamicObject conv(Long srcUnitId, Long desUnitId, BigDecimal numerator, BigDecimal denominator) {
		DynamicObject c = new DynamicObject("bd_measureunitconv");
		c.set("srcunit_id", srcUnitId);
		c.set("desunit_id", desUnitId);
		c.set("numerator", numerator);
		c.set("denominator", denominator);
		return c;
	}
}
