/*
 * Checks the serial-number sub-rows ("afterentity") of each "billentry" row against the
 * "enableshelflifemgr" flag on each sub-row's "material1". When the flag is on, the seqs of
 * sub-rows missing a produce or expiry date are gathered into one message per main row. When it is
 * off, every sub-row that has either date set gets its own message. A single counter shared by all
 * bills ends validation once 1000 messages have been added.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @Description: <pre>
 *     保质期序列号携带的校验
 * </pre>
 */
public class ShelfLifeDateAfterEntryValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The counter is shared by both message kinds across every bill and row, so the 1000 cap
        // is global, not per bill.
        int count = 0;
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject row : col) {
                DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                // LinkedHashSet keeps the seqs in sub-row order without duplicates. It is
                // formatted through its toString, so the message shows a list like [1, 3].
                Set<Integer> sets = new LinkedHashSet<>();
                // 主分录名
                String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                // 序列号分录名
                String afterEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();
                for (DynamicObject afterEntry : afterEntries) {
                    Date produceDate = afterEntry.getDate("producedate1");
                    Date expiryDate = afterEntry.getDate("expirydate1");
                    DynamicObject materialInvInfo = afterEntry.getDynamicObject("material1");
                    // A sub-row with no material is skipped, and neither rule applies to it.
                    if (materialInvInfo == null) {
                        continue;
                    }
                    if (materialInvInfo.getBoolean("enableshelflifemgr")) {
                        if (produceDate == null || expiryDate == null) {
                            sets.add(afterEntry.getInt("seq"));
                        }
                    } else {
                        if (produceDate != null || expiryDate != null) {
                            String msg = ResManager.loadKDString("%1s第%2s行对应的%3s第%4s行物料未开启保质期管理，生产日期和到期日期不允许有值", "ShelfLifeDateAfterEntryValidator_3", "scmc-im-opplugin");
                            addMessage(entity, String.format(msg, entryName, row.getInt("seq"),
                                    afterEntryName, afterEntry.getInt("seq")), ErrorLevel.Error);
                            // 最多收集1000个错误消息，不然前端悬浮框一片
                            if (++count >= 1000) {
                                // The final notice uses the overload without an ErrorLevel. The
                                // return then ends the whole validation, leaving later rows and
                                // bills unchecked.
                                addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。", "ShelfLifeDateAfterEntryValidator_2", "scmc-im-opplugin"));
                                return;
                            }
                        }
                    }
                }
                // All missing-date sub-rows of one main row produce a single message, which counts
                // once against the cap.
                if (sets.size() != 0) {
                    String msg = ResManager.loadKDString("%1s第%2s行分录中，%3s物料第%4s行已开启保质期管理，生产日期和到期日期不允许为空。", "ShelfLifeDateAfterEntryValidator_4", "scmc-im-opplugin");
                    addMessage(entity, String.format(msg, entryName, row.getInt("seq"),
                            afterEntryName, sets), ErrorLevel.Error);
                    // 最多收集1000个错误消息，不然前端悬浮框一片
                    if (++count >= 1000) {
                        addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。", "ShelfLifeDateAfterEntryValidator_2", "scmc-im-opplugin"));
                        return;
                    }

                }
            }
        }
    }
}
