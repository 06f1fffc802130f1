/*
 * Rejects a location transfer on submit when any row has the same location for moving out and
 * moving in. Each entry row of "billentry" is checked and one error per offending row is added to
 * its entity. Operations other than "submit" pass without any check.
 */
package kd.scmc.im.validator.location;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class LocationTransferValidator  extends AbstractValidator
{

    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : dataEntities) { 

            // The operation key is the same for every entity, so the switch chooses the same
            // branch on each pass.
            String operateKey = this.getOperateKey();
            switch (operateKey) {
            case "submit":
                DynamicObjectCollection col = ((DynamicObject)dataEntity.getDataEntity()).getDynamicObjectCollection("billentry");
                // seq counts rows from 1 in collection order and is not read from the entry.
                int seq = 0;
                DynamicObject location;
                DynamicObject outlocation;
                for(DynamicObject dym : col){
                    seq++;
                    location = dym.getDynamicObject("location");
                    outlocation = dym.getDynamicObject("outlocation");
                    // Rows where either location is empty are skipped; only two set locations with
                    // equal primary keys are rejected.
                    if (location != null && outlocation != null && 
                            Objects.equals(location.getPkValue(), outlocation.getPkValue())){
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("分录第%1$s行移出仓位和移入仓位不能相同。", "LocationTransferValidator_3","scmc-im-opplugin", new Object[0]),  new Object[] {seq}));
                    }
                }
                break;

            default:
                break;
            }            
        }
    }

}
