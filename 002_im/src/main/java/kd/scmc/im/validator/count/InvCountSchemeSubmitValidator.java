/*
 * Blocks submission of a count scheme whose split rule entries contain a row with a null or empty
 * dimension. Each such row adds its own message, so two blank rows produce the same text twice; a
 * scheme with no rows passes.
 */
package kd.scmc.im.validator.count;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
 *盘点方案单据--提交校验
*/

public class InvCountSchemeSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		
		//1.判断盘点方案分单规则分录的维度不为空
		for (ExtendedDataEntity entity : dataEntities) {	
		
			    DynamicObjectCollection dimensionInfo = (DynamicObjectCollection) entity.getDataEntity().get("dimensionentity");
			   
			    if(dimensionInfo != null && dimensionInfo.size()>0) {
			    	for(int i=0;i < dimensionInfo.size();i++) {
			    		// The dimension is cast to String; a value made only of spaces is not
			    		// empty and passes.
			    		String dimension = (String) ((DynamicObject) dimensionInfo.get(i)).get("dimension");
			    		
			    		if( null == dimension || dimension.isEmpty()) {
			    			
			    			addMessage(entity,ResManager.loadKDString("盘点方案分单规则存在空行，请检查后再进行操作", "InvCountSchemeSubmitValidator_0",
							        "scmc-im-opplugin", new Object[0]) );
			    		}	    	
			    	}	    	
			    }		   		   
		}

	}

}
