/*
 * On save, checks lot numbers on the split sub-entries (afterentity) of each bill entry.
 * Full-width spaces are first turned into ordinary spaces and the value is trimmed, so a lot
 * number made only of either kind of space counts as blank. A sub-row whose material has lot
 * management on must have a non-blank lot number, and the trimmed value is written back onto the
 * sub-row. A sub-row whose material has it off must be blank. Missing lot numbers are gathered per
 * entry row into one message, while each wrongly filled lot number gets its own message.
 */
package kd.scmc.im.validator.tpl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @Name LotNumSaveAfterEntryValidator
 * @Description 拆零子分录批号保存校验器
 */
public class LotNumSaveAfterEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Besides adding messages, this loop edits the validated entities by replacing lot numbers
        // with their trimmed values.
        for (ExtendedDataEntity entity:this.getDataEntities()){
            DynamicObject billEntity=entity.getDataEntity();
            DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject row:col){
                DynamicObjectCollection afterEntrys=row.getDynamicObjectCollection("afterentity");
                //收集批号为空的子分录行号
                Set<Integer> sets=new LinkedHashSet<Integer>();
                // Both names are read for every entry row. The sub-entry name comes from that
                // row's own afterentity collection.
                String entryName=col.getDynamicObjectType().getDisplayName().getLocaleValue();
                String afterEntryName=afterEntrys.getDynamicObjectType().getDisplayName().getLocaleValue();
                //循环获取拆零分录
                for (DynamicObject afterEntry:afterEntrys){
                    //获取LotNum字段的数据值
                    String lotNum=afterEntry.getString("lotnumber1");
                    //判断是否启用了批号管理
                    if (afterEntry.getBoolean("material1.enablelot")){
                       //处理空格问题，防止前端输入空格也当正常的值
                        lotNum=lotNum.replaceAll("　", " ").trim();
                       //判断批号字段的数据值是否为空
                        if (StringUtils.isEmpty(lotNum)){
                            //添加要提示的行号
                            sets.add(afterEntry.getInt("seq"));
                            // An empty value needs no write-back, so the loop moves on to the next
                            // sub-row.
                            continue;
                        }
                        //回写去除空格后的批号
                        afterEntry.set("lotnumber1",lotNum);
                    }else{
                        //防止前端输入空格也当正常的值
                        lotNum=lotNum.replaceAll("　", " ").trim();
                        //判断是否为空，如果内容为空则不需要添加提示信息
                        if (!StringUtils.isEmpty(lotNum)) {
                            // Positions in this message come from each row's seq field, not from
                            // loop counters.
                            String msg = ResManager.loadKDString("%1s第%2s行对应的%3s第%4s行物料未开启批号管理，批号不允许有值",
                                    "LotNumSaveAfterEntryValidator_4",
                                    "scmc-im-opplugin",
                                    new Object[0]);
                            this.addMessage(entity, String.format(msg, new Object[]{entryName,row.getInt("seq"),afterEntryName,afterEntry.getInt("seq")}), ErrorLevel.Error);
                        }
                    }
                }
                // An entry row with no missing lot numbers adds no summary message.
                if (sets.size()==0){
                    continue;
                }
                String msg = ResManager.loadKDString("%1s第%2s行分录中，%3s物料第%4s行已开启批号管理，批号不允许为空",
                        "LotNumSaveAfterEntryValidator_3",
                        "scmc-im-opplugin",
                        new Object[0]);
                // The set is formatted through its toString. A LinkedHashSet keeps the order
                // found, so seqs 2 and 5 print as [2, 5].
                this.addMessage(entity, String.format(msg, new Object[]{entryName,row.getInt("seq"),afterEntryName,sets}), ErrorLevel.Error);
            }
        } }
}
