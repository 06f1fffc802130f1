/*
 * Checks, for each assembly bill, that every sub-entry whose material uses auxiliary properties
 * has its auxiliary property filled in, with as many values as the material defines. A first pass
 * over all entries gathers the master material ids that use auxiliary properties. One cached load
 * then fetches those materials with their auxptyentry rows, and a second pass compares each
 * sub-entry against the loaded material. Errors are grouped per bill entry: one message lists the
 * sub-entry seq numbers that have no auxiliary property, and another lists those whose value count
 * differs.
 */
package kd.scmc.im.validator.assembbill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 校验是否录入完整组装前物料的辅助属性数量。
 */
public class AssembAuxptyMustInputValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			checkAuxpty(entity);
		}
	}

	/**
	 * Reports problems through addErrorMessage, but throws KDBizException when an auxiliary
	 * property value cannot be parsed, which ends the validation.
	 */
	private void checkAuxpty(ExtendedDataEntity entity) {
		DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
       
        // A bill with no entries has nothing to check and triggers no material load.
        if(col == null || col.size() == 0) return;
        
        List<Long> allMasterid = new ArrayList<Long>();

    	for (int i = 0; i < col.size(); i++) {
			DynamicObject row =  (DynamicObject)col.get(i); 
			DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
			for (DynamicObject afterEntry: afterEntrys) {
				DynamicObject billMat = afterEntry.getDynamicObject("material1");
				if (billMat == null) {
					continue;
				}
				// material1 holds either a bd_material object itself or an object that points to
				// one through masterid; both branches reduce to the master material's id.
				if("bd_material".equals(billMat.getDataEntityType().getName())) {//物料主属性
					if(billMat.getBoolean("isuseauxpty")) {
						allMasterid.add((Long) billMat.getPkValue());
					}
					
				} else if(billMat.getBoolean("masterid.isuseauxpty")) {//物料主属性
					DynamicObject mat = billMat.getDynamicObject("masterid");
					allMasterid.add((Long) mat.getPkValue());
				}
			}
		}
    	
    	QFilter filter = new QFilter("id", "in", allMasterid);
    	// A single query covers all entries, and the second pass looks up materials in this map by
    	// primary key.
    	Map<Object, DynamicObject> res = BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[]{filter}); // 表bd_material已进行业务缓存
    	
    	Set<Integer> sets = null;
    	Set<Integer> fulsets = null;
    	// sets and fulsets are recreated for each bill entry, so each message names only the
    	// sub-entries of entry i; LinkedHashSet keeps seq numbers in visit order and drops
    	// repeats.
    	for (int i = 0; i < col.size(); i++) {
    	    sets = new LinkedHashSet<Integer>();
    	 	fulsets = new LinkedHashSet<Integer>();
    	 	
			DynamicObject row =  (DynamicObject)col.get(i); 
			DynamicObjectCollection afterEntrys = row.getDynamicObjectCollection("afterentity");
			for (DynamicObject afterEntry: afterEntrys) {
				DynamicObject billMat = afterEntry.getDynamicObject("material1"), mat;
				if (billMat == null) {
					continue;
				}
				if("bd_material".equals(billMat.getDataEntityType().getName())) {//物料主属性

					mat = billMat;
					if(!billMat.getBoolean("isuseauxpty")) {
						continue;
					}
				} else {
					mat = billMat.getDynamicObject("masterid");
					if(!mat.getBoolean("isuseauxpty")) {//物料主属性
						continue;
					}
				}
				
				DynamicObject auxpty = afterEntry.getDynamicObject("auxpty1");
				if (null != auxpty) { //单据录入了辅助属性，判断是否少录入了辅助属性值
					// A material absent from the loaded map is skipped, not reported.
					if(!res.containsKey(mat.getPkValue())) {
						continue;
					}
					mat = res.get(mat.getPkValue());
					
    				DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");
    				if (auxCol == null || auxCol.size() == 0) {
    					continue;
    				}
					// The value is parsed as a JSON object whose key count is taken as the number
					// of entered properties; for example, a material with 3 auxptyentry rows and a
					// value with 2 keys puts this seq into fulsets.
					String auxValue = auxpty.get("value").toString();
					try {
						Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
						int billAuxSize = map.size();
					
						if (auxCol.size() != billAuxSize) {
							fulsets.add(afterEntry.getInt("seq"));	
						}
					
					} catch (IOException e) {
						throw new KDBizException(IMStringUtils.append(ResManager.loadKDString("解析辅助属性值是异常", "AssembAuxptyMustInputValidator_0",
								"scmc-im-opplugin", new Object[0]), e.getMessage()));
					}
				}  else {
					sets.add(afterEntry.getInt("seq"));
				}
			}
			
			if(sets.size()!=0) {
				// The bill entry is named by its 1-based position i+1 and the sub-entries by their
				// seq values.
				this.addErrorMessage(entity, ResManager.loadKDString("请填写组装后分录 第{0}行中，组装前分录第{1}行中“辅助属性”字段", "AssembAuxptyMustInputValidator_6", "scmc-im-opplugin",
            			new Object[]{i+1, sets}));
			}
			if(fulsets.size()!=0) {
				this.addErrorMessage(entity, ResManager.loadKDString("请完整录入组装后分录 第{0}行中，组装前分录第{1}行中“辅助属性”字段", "AssembAuxptyMustInputValidator_5", "scmc-im-opplugin",
            			new Object[]{i+1, fulsets}));
			}
		}
	}

}
