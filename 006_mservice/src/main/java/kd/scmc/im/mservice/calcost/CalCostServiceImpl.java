/*
 * Exposes the inventory cost service by passing each call's parameter map unchanged to
 * CalCostHelper: one method sets bill costs and the other queries prices.
 */
package kd.scmc.im.mservice.calcost;

import java.util.Map;

import kd.scmc.im.business.helper.calcost.CalCostHelper;
import kd.scmc.im.mservice.api.calcost.CalCostService;

/**
 * @Description service层接口实现
 */
public class CalCostServiceImpl implements CalCostService {
    @Override
    public void setCalCost(Map<String, Object> param) {
        CalCostHelper.setImBillCalCost(param);
    }

    @Override
    public void priceQuery(Map<String, Object> param) {
        CalCostHelper.queryPrice(param);
    }
}
