/*
 * Checks that every converted (after) entry on each bill entry row has auxiliary property values
 * filled in when its material uses them. It does this in two passes over the same rows: the first
 * collects the master material ids so they can be loaded from cache in one query, and the second
 * compares each entered value against the loaded material's auxiliary property entries. It adds an
 * error message per failing row to the bill being validated.
 */
package kd.scmc.im.validator.adjustbill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * 分录的转换后 分录的物料，如果存在辅助属性，则要求输入辅助属性
 *
 */
public class AdjustAuxptyMustInputValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Each bill is checked on its own, so messages attach to the bill whose rows failed.
		for (ExtendedDataEntity entity : this.dataEntities) {
			checkAuxpty(entity);
		}
	}

	/**
	 * 检查辅助属性
	 *
	 * @param entity
	 */
	private void checkAuxpty(ExtendedDataEntity entity) {
		DynamicObject billEntity = entity.getDataEntity();
		// 获取分录
		DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
		// A bill with no entry rows has nothing to check, and the batch load below is skipped.
		if (col == null || col.size() == 0) {
			return;
		}

		// 先加载所有的物料，到HashMap中，以提升后续物料辅助属性比较效率
		List<Long> allMasterid = new ArrayList<Long>();
		// The first pass only gathers ids so that all materials can be fetched together, instead
		// of one lookup per row.
		for (int i = 0; i < col.size(); i++) {
			DynamicObject row = col.get(i);
			DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
			for (DynamicObject afterEntry : afterEntrys) {
				DynamicObject billMat = afterEntry.getDynamicObject("material1");
				if (billMat == null) {
					continue;
				}
				// material1 holds either a bd_material itself, whose own key is the master id, or
				// another material type that points to it through masterid.
				if ("bd_material".equals(billMat.getDataEntityType().getName())) {
					if (billMat.getBoolean("isuseauxpty")) {
						allMasterid.add((Long) billMat.getPkValue());
					}
				} else {
					if (billMat.getBoolean("masterid.isuseauxpty")) {
						DynamicObject mat = billMat.getDynamicObject("masterid");
						allMasterid.add((Long) mat.getPkValue());
					}
				}
			}
		}

		// All bills' rows share this single query, and a material id may appear more than once in
		// the list.
		QFilter filter = new QFilter("id", "in", allMasterid);
		Map<Object, DynamicObject> res = BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] { filter });

		// The second pass reuses index i, so the reported row number i+1 is the 1-based bill entry
		// row, shared by all of its after entries.
		for (int i = 0; i < col.size(); i++) {
			DynamicObject row = col.get(i);
			DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
			for (DynamicObject afterEntry : afterEntrys) {
				DynamicObject billMat = afterEntry.getDynamicObject("material1");
				if (billMat == null) {
					continue;
				}
				DynamicObject mat;
				// 找到物料，看看是否开启辅助属性
				if ("bd_material".equals(billMat.getDataEntityType().getName())) {
					mat = billMat;
					// 物料没有开启辅助属性，不需要检查
					if (!billMat.getBoolean("isuseauxpty")) {
						continue;
					}
				} else {
					mat = billMat.getDynamicObject("masterid");
					// 物料没有开启辅助属性，不需要检查
					if (!mat.getBoolean("isuseauxpty")) {
						continue;
					}
				}
				// 转换后的辅助属性
				DynamicObject auxpty = afterEntry.getDynamicObject("auxpty1");

				// 从缓存加载的物料中取辅助属性分录
				if (null != auxpty) {

					// A material missing from the cached result is skipped without any message.
					if (!res.containsKey(mat.getPkValue())) {
						continue;
					}
					mat = res.get(mat.getPkValue());
					DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");

					// If the material has no auxiliary property entries, any entered value is
					// accepted.
					if (auxCol != null && auxCol.size() != 0) {

						String auxValue = auxpty.get("value").toString();
						try {
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
							// Only the number of keys is compared, not which keys are present: a
							// material with 3 property entries and a stored value with 2 keys
							// gives 3 != 2, so an error is added.
							int billAuxSize = map.size();
							if (auxCol.size() != billAuxSize) {
								addMessage(entity,
										ResManager.loadKDString("请完整录入第{0}行对应转换后分录中“辅助属性”字段",
												"AdjustAuxptyMustInputValidator_0", "scmc-im-opplugin",
												new Object[] { Integer.valueOf(i + 1) }),
										ErrorLevel.Error);
							}
						} catch (IOException e) {
							// A value that cannot be parsed stops the whole validation with an
							// exception, instead of adding a per-bill message.
							throw new KDBizException(
									ResManager.loadKDString("解析辅助属性值时异常：{0}", "AdjustAuxptyMustInputValidator_2",
											"scmc-im-opplugin", new Object[] { e.getMessage() }));
						}
					}

				} else {
					// 未填写辅助属性
					addMessage(entity,
							ResManager.loadKDString("请填写第{0}行对应转换后分录中“辅助属性”字段",
									"AdjustAuxptyMustInputValidator_3", "scmc-im-opplugin",
									new Object[] { Integer.valueOf(i + 1) }),
							ErrorLevel.Error);
				}
			}
		}

	}

}
