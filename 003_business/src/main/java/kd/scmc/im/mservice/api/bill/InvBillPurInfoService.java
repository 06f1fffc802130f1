package kd.scmc.im.mservice.api.bill;

import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 入库单据采购信息服务
 */
public interface InvBillPurInfoService {

	/**
	 * 单据分录未核销数量：entity 与 entryIdList(JSON) 入参，按分录id返回 unverifyqty、unverifybaseqty
	 */
	Map<String, Map<String, String>> getRecOrInBillUnVerifyQty(Map<String, String> paramMap) throws KDBizException;
}
