/*
 * Holds one static helper that pushes a whole source bill through a named conversion rule and
 * returns the generated target bills without saving them.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 生产入库单审核：把生产组件清单按转换规则下推为倒冲领料单（未保存）。
 */
public class MftManuInBillAuditUtils {

	private MftManuInBillAuditUtils() {
	}

	/**
	 * 按规则把源单整单下推，返回生成的目标单据；下推失败时为空数组。
	 */
	public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject source) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(sourceEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setHasRight(false);
		pushArgs.setRuleId(ruleId);
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> rows = new ArrayList<>(1);
		// Only the source bill's pk is selected, so the whole bill with all its entries is
		// converted.
		rows.add(new ListSelectedRow(source.getPkValue()));
		pushArgs.setSelectedRows(rows);
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		// On failure callers receive an empty array; the conversion report is not passed back.
		if (!result.isSuccess()) {
			return new DynamicObject[0];
		}
		// Target bills are built against the target entity's metadata, with reference fields
		// resolved through BusinessDataReader.loadRefence.
		List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
				EntityMetadataCache.getDataEntityType(targetEntity));
		return targets.toArray(new DynamicObject[0]);
	}
}
