/*
 * Checks each applied bill's entry rows on submit and gathers the 1-based row numbers that fail
 * each rule. The rules are: a rework row that is also an added row, a material with no matching
 * production info in the bill's org, and a missing auxiliary property, configured code or material
 * version where the material's master requires one. Each failing rule then adds one message
 * listing all its rows.
 */
package kd.scmc.im.opplugin.mdc.applybill.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MdcApplyBillSubmitOnAddVal extends AbstractValidator {

	@Override
	public void validate() {

		// All lists and the base filter are rebuilt for each bill, so row numbers and messages
		// never mix between bills.
		for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
			DynamicObject reqBill = (DynamicObject) rowDataEntity.getDataEntity();
			String head_entity = "billentry";

			// 物料生产信息过滤：按单据组织取基础数据过滤，且状态 = C、已启用
			QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",
					reqBill.getDynamicObject("org").getLong("id"));
			qfilter.and(new QFilter("status", "=", "C"));
			qfilter.and(new QFilter("enable", "=", "1"));

			DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection(head_entity);

			// The lists store i + 1, so row numbers start at 1. Example: rows 1 and 3 fail, the
			// list prints "[1, 3]", strip leaves "1, 3", and that fills %s.
			List<Integer> auxList = new ArrayList<Integer>(16);
			List<Integer> configList = new ArrayList<Integer>(16);
			List<Integer> versionList = new ArrayList<Integer>(16);
			List<Integer> reworkList = new ArrayList<Integer>(16);
			List<Integer> mftList = new ArrayList<Integer>(16);
			List<Integer> noStockList = new ArrayList<Integer>(16);
			List<Integer> qtyList = new ArrayList<Integer>(16);
			
			try (AlgoContext algoContext = Algo.newContext();) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = (DynamicObject) entrys.get(i);

					// 当分录行.返工标识 = 1 时，分录行.是否追加=1时
					// 增加校验规则“返工物料明细，不允许组件外领料申请。
					if (entry.getBoolean("rework") && entry.getBoolean("isadd")) {
						// This check sits before the material null test, so rework rows without a
						// material are still reported.
						reworkList.add(i + 1);
					}
					
					DynamicObject material = entry.getDynamicObject("material");
					// A row without a material skips the production info, auxiliary, config and
					// version checks.
					if(material == null) {
						//分录没有物料时跳过该行
						continue;
					}

					QFilter qf = new QFilter("masterid", "=", material.getDynamicObject("masterid").getLong("id"));
					// This is one existence query per row. The row is listed when no
					// bd_materialmftinfo record matches both the material master id and the
					// org/status/enable filter.
					if (!QueryServiceHelper.exists("bd_materialmftinfo", new QFilter[] { qfilter, qf })) {
						mftList.add(i + 1);
					}

					// 当分录行.物料.物料基本属性.启用辅助属性 = 1 物料时：

					if (material != null
							&& material.getDynamicObject("masterid").getBoolean("isuseauxpty")) {
						DynamicObject auxpro = entry.getDynamicObject("auxpty");

						// The auxiliary property counts as missing when the reference is null or
						// when its primary key equals the string "0".
						if (auxpro == null || "0".equals(auxpro.getPkValue())) {
							auxList.add(i + 1);
						}
					}

					// 当分录行.物料.物料基本属性.物料属性含 配置属性 时，
					if (material != null
							&& "2".equals(material.getDynamicObject("masterid").getString("configproperties"))) {
						DynamicObject configuredcode = entry.getDynamicObject("configuredcode");
						if (configuredcode == null) {
							configList.add(i + 1);
						}
					}

					// 当分录行.物料.物料基本属性. 启用版本管理 = ture 时，
					if (material != null
							&& material.getDynamicObject("masterid").getBoolean("isenablematerialversion")) {
						DynamicObject mversion = entry.getDynamicObject("mversion");
						if (mversion == null) {
							versionList.add(i + 1);
						}
					}
				}
			}

			// Messages are added in a fixed order: production info, rework, auxiliary, config,
			// version. Each category adds at most one message per bill.
			if (!mftList.isEmpty()) {
				// 第%s行分录为物料不存在可用的物料生产信息。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录为物料不存在可用的物料生产信息。",
								"MdcApplyBillSubmitOnAddVal_0", "scmc-mm-mdc"),
								StringUtils.strip(mftList.toString(), "[]")));
			}
			if (!reworkList.isEmpty()) {
				// 第%s行分录为返工物料明细，不允许组件外领料申请。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录为返工物料明细，不允许组件外领料申请。",
								"MdcApplyBillSubmitOnAddVal_1", "scmc-mm-mdc"),
								StringUtils.strip(reworkList.toString(), "[]")));
			}
			if (!auxList.isEmpty()) {
				// 第%s行分录物料启用辅助属性，辅助属性必填。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录物料启用辅助属性，辅助属性必填。",
								"MdcApplyBillSubmitOnAddVal_2", "scmc-mm-mdc"),
								StringUtils.strip(auxList.toString(), "[]")));
			}
			if (!configList.isEmpty()) {
				// 第%s行分录物料为配置件，配置号必填。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录物料为配置件，配置号必填。",
								"MdcApplyBillSubmitOnAddVal_3", "scmc-mm-mdc"),
								StringUtils.strip(configList.toString(), "[]")));
			}
			if (!versionList.isEmpty()) {
				// 第%s行分录物料启用版本管理，物料版本必填。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录物料启用版本管理，物料版本必填。",
								"MdcApplyBillSubmitOnAddVal_4", "scmc-mm-mdc"),
								StringUtils.strip(versionList.toString(), "[]")));
			}
			if (!noStockList.isEmpty()) {
				// 第%s行分录无对应组件清单或组件清单在制数量等于0。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录无对应组件清单或组件清单在制数量等于0。",
								"MdcApplyBillSubmitOnAddVal_5", "scmc-mm-mdc"),
								StringUtils.strip(noStockList.toString(), "[]")));
			}
			if (!qtyList.isEmpty()) {
				// 第%s行分录核准数量超过组件清单在制数量，不允许提交。
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%s行分录核准数量超过组件清单在制数量，不允许提交。",
								"MdcApplyBillSubmitOnAddVal_6", "scmc-mm-mdc"),
								StringUtils.strip(qtyList.toString(), "[]")));
			}
		}

	}
}
