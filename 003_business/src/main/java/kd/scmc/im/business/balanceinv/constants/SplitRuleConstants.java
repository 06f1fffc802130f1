/*
 * Plain field keys of the entity field table, used without the entryentity prefix that the demand
 * and supply keys carry.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 实体字段表
 *
 */
public class SplitRuleConstants {

	public static final String FIELD_NAME = "fieldname";
	public static final String FIELD_KEY = "fieldkey";
	public static final String SRC_ENTITY = "srcentity";
	public static final String ENTRY_ENTITY = "entryentity";
	public static final String SYS_FIELD = "sysfield";
}
