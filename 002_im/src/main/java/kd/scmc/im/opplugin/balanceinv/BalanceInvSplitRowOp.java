/*
 * Splits one advice entry row's quantities between that row and the rows added by a split-row
 * action. The fields handled are advice quantity, base quantity and remaining inbound base
 * quantity. calQtyTypeFields passes the three fields to splitQtyFields. That method divides each
 * field evenly over the source row plus the new rows, rounding down to the base unit's precision,
 * and gives the remainder to the last new row.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;

public class BalanceInvSplitRowOp implements IEntryRowOpFormPlugin {
    /**
     * 数量精度
     */
    private Integer unitPrecision = 10;

    /**
     * 分拆行功能：
     * 分别设置：建议数量、基本数量、剩余入库基本数量
     */
    @Override
    public void calQtyTypeFields(EntryRowOpArgs args) {
        // All three fields are split over the same source and new row indexes, each using the base
        // unit's precision.
        splitQtyFields(args, "adviseqty", "baseqty", "remaininbaseqty");
    }

    /**
     * 分摊明细行的<b>qtyFields</b>待分摊的数量字段
     * 计算公式：
     * 源单数量 / (新增行数 + 1) | 源行和新增行均分数量，小数点剩余写到最后一个新增行
     */
    private void splitQtyFields(EntryRowOpArgs args, String... qtyFields) {
        // 存放单据的视图模型
        IFormView billView = args.getView();
        IDataModel model = billView.getModel();
        String entryKey = args.getEntryKey();
        Integer srcRowIndex = args.getSrcRowIndex();
        List<Integer> newRowIndex = args.getNewRowIndex();
        DynamicObject entry = model.getEntryRowEntity(entryKey, srcRowIndex);
        for (String qtyField : qtyFields) {
            // 单个数量字段处理
            BigDecimal srcQty = entry.getBigDecimal(qtyField);
            // The count includes the source row, so it is always at least 1 and the division below
            // never divides by zero.
            int rowCount = newRowIndex.size() + 1;
            Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
            // 获取基本单位
            DynamicObject unit = entry.getDynamicObject("baseunit");
            // 更新单位精度，默认为10
            if (unit != null) {
                this.unitPrecision = unit.getInt("precision");
            }
            // 按精度向下取整的平均数量
            BigDecimal average = srcQty.divide(new BigDecimal(rowCount), this.unitPrecision, RoundingMode.DOWN);
            // 分给目标行之后，动态剩余量:average * (rowCount-1)
            BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
            // 最后一个新增行的数量
            BigDecimal lastRowQty = srcQty.subtract(multiply);
            // 分拆到map里
            rowQtyMap.put(srcRowIndex, average);
            // Stops before the last new row, which receives the remainder instead of the average.
            for (int i = 0; i < newRowIndex.size() - 1; i++) {
                rowQtyMap.put(newRowIndex.get(i), average);
            }
            // 新增的数量赋值
            rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);
            // 逐字段赋值
            for (Map.Entry<Integer, BigDecimal> qtyEntry : rowQtyMap.entrySet()) {
                Integer rowIndex = qtyEntry.getKey();
                BigDecimal qtyValue = qtyEntry.getValue();
                // Each row is written through the view model, so the form sees the new value of
                // every split row.
                model.setValue(qtyField, qtyValue, rowIndex);
            }
        }
    }
}
