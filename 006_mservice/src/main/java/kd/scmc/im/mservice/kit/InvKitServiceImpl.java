/*
 * Works out the maximum base quantities that the kit structures of the source bills allow for
 * sales outbound bill entries. getMaxBaseQty collects the outbound bill and entry ids and queries
 * im_saloutbill for each entry's source bill, entity and entry. It sorts the source entries into
 * red and blue lists by business direction and charge-off flag. It then sends the source bill
 * parameters to the sales service expandKitStructure and passes the parsed kit result and both
 * lists to KitManagementHelper.calMaxBaseQty. Finally it maps each computed result back to its
 * outbound entry id.
 */
package kd.scmc.im.mservice.kit;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.KitManagementHelper;
import kd.scmc.im.mservice.api.kit.InvKitService;

/**
 * 套件相关接口实现类
 */
public class InvKitServiceImpl implements InvKitService {

    // 0-正向
    private static final String BIZDIRECTION_FORWARD = "0";

    // 1-反向
    private static final String BIZDIRECTION_INVERSE = "1";

    @Override
    public Map<Long, Map<String, Object>> getMaxBaseQty(List<Map<String, Object>> parameters) {

        List<Map<String, Object>> mainBillParams = new ArrayList<>(16);

        // 销售出库单id
        List<Long> salOutBillIds = new ArrayList<>(16);

        // 销售出库单分录id
        List<Long> salOutBillEntryIds = new ArrayList<>(16);

        // 销售出库单分录id-核心单据分录id 映射关系
        Map<Long, Long> billEntryIdMap = new HashMap<>(16);

        for (Map<String, Object> parameter : parameters) {

            Object salOutBillId = parameter.get("salOutBillId");
            Object salOutBillEntryId = parameter.get("salOutBillEntryId");

            // Parameters lacking either id are skipped. Both values must be Long, or the casts
            // below throw ClassCastException.
            if (salOutBillId != null && salOutBillEntryId != null) {
                salOutBillIds.add((Long)salOutBillId);
                salOutBillEntryIds.add((Long)salOutBillEntryId);
            }

        }

        List<Long> bluePids = new ArrayList<>(16);
        List<Long> redPids = new ArrayList<>(16);

        if (!salOutBillIds.isEmpty() && !salOutBillEntryIds.isEmpty()) {

            // 查询销售出库单
            String selectProperties =
                "invscheme.bizdirection, ischargeoff, billentry.id, billentry.mainbillentity, billentry.mainbillid, billentry.mainbillentryid";

            // The two in-lists are applied independently, so any listed entry under any listed
            // bill matches, not only the pairs passed in.
            QFilter filter = new QFilter("id", "in", salOutBillIds).and("billentry.id", "in", salOutBillEntryIds);

            try (DataSet mainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill",
                selectProperties, filter.toArray(), null)) {
                for (Row row : mainDataSet) {

                    Map<String, Object> mainParam = new HashMap<>(3);

                    String mainBillEntity = row.getString("billentry.mainbillentity");
                    Long mainBillId = row.getLong("billentry.mainbillid");
                    Long mainBillEntryId = row.getLong("billentry.mainbillentryid");
                    Long salOutEntryId = row.getLong("billentry.id");

                    mainParam.put("billEntity", mainBillEntity);
                    mainParam.put("billId", mainBillId);
                    mainParam.put("billEntryId", mainBillEntryId);

                    mainBillParams.add(mainParam);

                    // Only rows with both ids enter the mapping that keys the final result. A
                    // repeated outbound entry id keeps the last source entry.
                    if (mainBillEntryId != null && salOutEntryId != null) {
                        billEntryIdMap.put(salOutEntryId, mainBillEntryId);
                    }

                    String bizDirection = row.getString("invscheme.bizdirection");
                    Boolean isChargeOff = row.getBoolean("ischargeoff");

                    // 反向并且不冲销
                    boolean redBill = ("1".equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff))
                        // 正向并且冲销
                        || (BIZDIRECTION_FORWARD.equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));

                    // 正向并且不冲销
                    boolean blueBill = (BIZDIRECTION_FORWARD.equalsIgnoreCase(bizDirection) && Boolean.FALSE.equals(isChargeOff))
                        // 反向并且冲销
                        || ("1".equals(bizDirection) && Boolean.TRUE.equals(isChargeOff));

                    // For example, direction "1" without charge-off, or "0" with charge-off, is
                    // red. Direction "0" without charge-off, or "1" with it, is blue. A null
                    // direction or flag falls in neither list.
                    if (redBill) {
                        redPids.add(mainBillEntryId);
                    } else if (blueBill) {
                        bluePids.add(mainBillEntryId);
                    }

                }
            }
        }

        // If no outbound rows were found, or no usable parameters were given, there is nothing to
        // expand, so the remote call is skipped.
        if (mainBillParams.isEmpty()) {
            return new HashMap<>(1);
        }

        // 调用销售服务展开套件结构
        String expandKitStructures =
            (String)DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "expandKitStructure",
                new Object[] {mainBillParams});
        // The sales service returns JSON text, which is parsed here into a map keyed by source
        // entry.
        Map<Long, Map<String, Object>> kitResult = JSON.parseObject(expandKitStructures, Map.class);

        if (kitResult != null && !kitResult.isEmpty()) {

            Map<Long, Map<String, BigDecimal>> calMaxBaseQtyMap =
                KitManagementHelper.calMaxBaseQty(kitResult, bluePids, redPids);

            Map<Long, Map<String, Object>> maxBaseQtyMap = new HashMap<>(16);

            for (Map.Entry<Long, Long> billEntryIdMapEntry : billEntryIdMap.entrySet()) {

                Long salOutBillEntryId = billEntryIdMapEntry.getKey();
                Long mainBillEntryId = billEntryIdMapEntry.getValue();

                Map<String, BigDecimal> calEntryMaxBaseQtyMap = calMaxBaseQtyMap.get(mainBillEntryId);

                if (salOutBillEntryId != null && calEntryMaxBaseQtyMap != null) {

                    // Copies the computed quantities and adds mainBillEntryId so callers can trace
                    // each result to its source entry.
                    Map<String, Object> entryMaxBaseQtyMap = new HashMap<>(calEntryMaxBaseQtyMap);

                    entryMaxBaseQtyMap.put("mainBillEntryId", mainBillEntryId);

                    maxBaseQtyMap.put(salOutBillEntryId, entryMaxBaseQtyMap);
                }

            }

            return maxBaseQtyMap;
        }

        // An empty or null kit result also gives an empty map.
        return new HashMap<>(1);
    }

}
