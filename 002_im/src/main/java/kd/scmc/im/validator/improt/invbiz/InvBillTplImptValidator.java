/*
 * Base for inventory-bill import validation that collects, per inventory organization, the master
 * ids of the materials used in the bill entries. cacheEntryData is called for each entry and fills
 * orgMaterialMapping. getOrgToMaterials then turns that mapping into organization-to-master-data
 * sets through ImptDataSourceHelper on first use and keeps the result. The F7 hooks are left empty
 * or delegating, and checkComment gives subclasses a shared comment check.
 */
package kd.scmc.im.validator.improt.invbiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.validator.improt.AbstractBillImptValidator;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapper;
import kd.scmc.im.validator.improt.billFiledMapper.BillFieldMapperFactory;

/**
 * 描述：库存业务单单据导入的数据校验模板类 设计原则：提供校验所需数据Cache缓存、提供通用F7校验，整体逻辑校验规则由继承该类的子类去编写。<br>
 */
public class InvBillTplImptValidator extends AbstractBillImptValidator {

	protected Map<Long, Set<Long>> orgMaterialMapping = new HashMap<>(16);

        /**
         * Filled lazily by getOrgToMaterials and stays null until first read.
         */
        protected Map<Long, Set<Long>> orgToMaterials;

        public Map<Long, Set<Long>> getOrgToMaterials() {
            // Computed only once: entries cached after the first call are not reflected, so this
            // should be read only after every entry has passed through cacheEntryData.
            if (this.orgToMaterials == null) {
                this.orgToMaterials = ImptDataSourceHelper.getOrgToMasterData(this.orgMaterialMapping);
            }
            return this.orgToMaterials;
        }
	@Override
	protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
		// 先缓存组织和物料信息，为之后查询相应分录的组织下的物料信息做基础。
		cacheOrgMaterial(billObj, entryObj);
	}

	/**
	 * Empty and deprecated; calling it checks nothing.
	 */
	@Deprecated
	protected void checkAvailableMaterial(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
	}

	/**
	 * The header F7 check does nothing here, so subclasses calling super get no header checks from
	 * this class.
	 */
	@Override
	protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
	}

	@Override
	protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		super.checkEntryF7(billObj, entryObj, validateResults);
	}

	/* 校验评论 */
	protected void checkComment(DynamicObject billObj, String billId, ValidateResultCollection validateResults) {
		// The comment field is read as a string map. A null or empty map yields no result at all,
		// and only an invalid result from the helper is recorded under billId.
		Map<String, String> commentData = (Map<String, String>) billObj.get("comment");
		if (commentData == null || commentData.isEmpty()) {
			return;
		}
		ValidateResult valCommRes = ImptValidateHelper.checkComment(commentData);
		if (!valCommRes.getIsVaild()) {
			validateResults.addValidateResult(billId, valCommRes);
		}
	}

	/**
	 * 将所有分录的物料进行缓存，key：库存组织；value：物料数据。
	 */
	private void cacheOrgMaterial(DynamicObject billObj, DynamicObject entryObj) {
		// 获取库存组织，物料
		BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(getBillKey());
		DynamicObject org = billObj.getDynamicObject(billFieldMapper.getInvOrgKey());
		DynamicObject material = entryObj.getDynamicObject(billFieldMapper.getMaterialKey());
		// Entries without a material add nothing, not even an empty set for their organization.
		if (material == null) {
			return;
		}
		// 缓存
		Long orgId = org.getLong("id");
		// The stored key is the material's master id, so two material records sharing one master
		// collapse into a single set element.
		Long materialId = material.getLong("masterid.id");
		// The set for an organization is created on its first material. Later entries with the
		// same organization, from any bill, add to it.
		if (!orgMaterialMapping.containsKey(orgId)) {
			orgMaterialMapping.put(orgId, new HashSet<>());
		}
		orgMaterialMapping.get(orgId).add(materialId);

		// 子分录物料也需要放入缓存中。
		if (billFieldMapper.hasSubEntry() && (billFieldMapper.getSubEntryBillFiledMapper() != null)) {
			DynamicObject subMaterial = entryObj
					.getDynamicObject(billFieldMapper.getSubEntryBillFiledMapper().getMaterialKey());
			if (subMaterial != null) {
				Long subMaterialId = subMaterial.getLong("masterid.id");
				orgMaterialMapping.get(orgId).add(subMaterialId);
			}
		}
	}

}
