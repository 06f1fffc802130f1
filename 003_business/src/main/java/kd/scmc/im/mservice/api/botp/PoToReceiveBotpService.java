/*
 * Declares a version check and two summed-quantity queries, each taking and returning string maps.
 */
package kd.scmc.im.mservice.api.botp;

import java.util.Map;

/**
 * 采购订单下推收货、入库的数量汇总服务
 */
public interface PoToReceiveBotpService {

	boolean checkVerUpdate();

	Map<String, Map<String, String>> getMainSumBaseQty(Map<String, String> paramMap);

	Map<String, Map<String, String>> getStockSumBaseQty(Map<String, String> paramMap);
}
