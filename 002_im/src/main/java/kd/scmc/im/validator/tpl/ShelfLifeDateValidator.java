/*
 * Checks each "billentry" row's produce and expiry dates against the "enableshelflifemgr" flag on
 * its material. Both dates are required when the flag is on, and both must be empty when it is
 * off. Rows without a material are not checked. When the row type also has an "afterentity" field,
 * the message adds the entry's display name. A counter shared across all bills stops validation
 * after 1000 messages.
 */
package kd.scmc.im.validator.tpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * @Description:
 * <pre>
 *     服务端-业务引擎-单据数据校验逻辑
 *     保质期
 * </pre>
 */
public class ShelfLifeDateValidator extends AbstractValidator {

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("ShelfLifeDateValidator", "validate")) {

            // The counter spans every bill, so the 1000-message cap applies to the whole batch.
            int count = 0;
            // 逐个校验单据
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
                // 逐行校验保质期
                for (DynamicObject row : col) {

                    Date produceDate = row.getDate("producedate");
                    Date expiryDate = row.getDate("expirydate");
                    DynamicObject materialInvInfo = row.getDynamicObject("material");
                    // 开启保质期管理，到期日期和生产日期必须有值
                    if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
                        if (produceDate == null || expiryDate == null) {
                            String msg = ResManager.loadKDString("第%s行物料已开启保质期管理，生产日期和到期日期不允许为空。", "ShelfLifeDateValidator_0", "scmc-im-opplugin");
                            addMessage(entity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
                            // 最多收集1000个错误消息，不然前端悬浮框一片
                            if (++count >= 1000) {
                                addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。", "ShelfLifeDateValidator_3", "scmc-im-opplugin"));
                                return;
                            }
                        }
                    // 没有开启保质期管理，到期日期和生产日期必须没有值
                    } else if (materialInvInfo != null && !materialInvInfo.getBoolean("enableshelflifemgr")
                            && (produceDate != null || expiryDate != null)) {
                        // Bills that also carry a serial-number entry need the entry name in the
                        // message to tell the main rows apart from the sub-rows.
                        boolean containAfterEntity = MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity");
                        // 如果该表单还有序列号分录，则错误信息展示时加上分录名称
                        if (containAfterEntity) {
                            // 分录名
                            String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                            String msg = ResManager.loadKDString("%1s第%2s行物料未开启保质期管理，生产日期和到期日期不允许有值", "ShelfLifeDateValidator_4", "scmc-im-opplugin");
                            addMessage(entity, String.format(msg, entryName, row.getInt("seq")), ErrorLevel.Error);
                        } else {
                            String msg = ResManager.loadKDString("第%s行物料未开启保质期管理，生产日期和到期日期不允许有值", "ShelfLifeDateValidator_1", "scmc-im-opplugin");
                            addMessage(entity, String.format(msg, row.getInt("seq")), ErrorLevel.Error);
                        }
                        // 最多收集1000个错误消息，不然前端悬浮框一片
                        if (++count >= 1000) {
                            addMessage(entity, ResManager.loadKDString("失败信息过多，无法展示，建议先处理现在的失败原因。", "ShelfLifeDateValidator_3", "scmc-im-opplugin"));
                            return;
                        }
                    }
                }
            }

        }
    }
}
