package kd.scmc.im.validator.improt;

/**
 * 库存单据模板的批量导入校验：引入生成的单据（billcretype 为 1）按单据模板做明细校验
 * （备注、辅助属性、批号、保质期、库存事务、部门、单位、数量、参与方、仓库及仓位）。
 */
public class BillTplImprotValidator extends InvBillImptDetailsValidator {
}
