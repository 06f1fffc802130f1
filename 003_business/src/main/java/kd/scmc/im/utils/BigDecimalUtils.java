package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

public class BigDecimalUtils {

	/** The largest value a quantity field holds: 13 digits before the decimal point. */
	private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");

	/**
	 * Stops with an error tip naming the field when a computed value is too large for it, before
	 * the caller writes it to the model; null and values in range pass.
	 */
	public static void showBigDecimalErrorTip(IDataModel model, BigDecimal value, String fieldKey) {
		// abs makes large negatives fail too. Exactly 9999999999999 passes and 10000000000000
		// fails.
		if (value == null || value.abs().compareTo(MAX_VALUE) <= 0) {
			return;
		}
		IDataEntityProperty property = model.getDataEntityType().findProperty(fieldKey);
		// Falls back to the raw key when the entity has no such property, so the message still
		// names the field.
		String fieldName = property == null ? fieldKey : property.getDisplayName().getLocaleValue();
		// toPlainString shows 10000000000000 rather than 1E+13.
		throw new KDBizException(String.format(ResManager.loadKDString("%1$s的值%2$s超出范围，请检查单位换算。",
				"BigDecimalUtils_0", "scmc-im-business"), fieldName, value.toPlainString()));
	}
}
