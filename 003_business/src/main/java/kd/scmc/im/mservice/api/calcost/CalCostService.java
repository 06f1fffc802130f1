/*
 * Declares two cost operations, each taking one parameter map and returning nothing.
 */
package kd.scmc.im.mservice.api.calcost;

import java.util.Map;

/**
 * 库存单据成本价服务
 */
public interface CalCostService {

	void setCalCost(Map<String, Object> param);

	void priceQuery(Map<String, Object> param);
}
