package kd.scmc.im.validator.integration;

/**
 * <p>领用出库单-数据处理</p>
 */
public class MaterialReqOutIntegrationHandle extends EASIntegrationHandle {

}
