/*
 * Hooks QueryPriceSaveValidator into the save operation, so its checks run on every save that goes
 * through this plug-in.
 */
package kd.scmc.im.opplugin.calcost;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.calcost.QueryPriceSaveValidator;

/**
 * 查询价格保存操作服务插件
 */
public class QueryPriceSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new QueryPriceSaveValidator());
    }
}
