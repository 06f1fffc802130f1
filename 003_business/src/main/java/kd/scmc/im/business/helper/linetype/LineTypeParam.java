/*
 * Immutable pair of a default line type id and whether that line type is enabled.
 * BillTypeMaterialHelper builds one per biz type.
 */
package kd.scmc.im.business.helper.linetype;

/**
 * 业务类型的行类型设置：默认行类型及其是否启用
 */
public class LineTypeParam {

	private final Long deafaultLineType;
	private final boolean deafaultEnable;

	public LineTypeParam(Long deafaultLineType, boolean deafaultEnable) {
		this.deafaultLineType = deafaultLineType;
		this.deafaultEnable = deafaultEnable;
	}

	public Long getDeafaultLineType() {
		return deafaultLineType;
	}

	public boolean isDeafaultEnable() {
		return deafaultEnable;
	}
}
