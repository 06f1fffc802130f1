/*
 * Answers metadata questions: whether an application is deployed, judged by whether it has menus,
 * and whether an entity, or a named entry of a bill, has a given field.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.scmc.im.consts.InvCountSchemeConst;

/**
 * 元数据判断：应用是否部署、实体上是否有字段
 */
public class MetaDataHelper {

	/** 应付应用是否部署（有其菜单） */
	public static boolean isBizAppExistAp() {
		return isBizAppExist("ap");
	}

	/** 存货核算应用是否部署（有其菜单） */
	public static boolean isBizAppExistCal() {
		return isBizAppExist("cal");
	}

	/** 实体（单据头或分录）上是否有该字段 */
	public static boolean isExistField(IDataEntityType entityType, String fieldKey) {
		if (entityType == null) {
			return false;
		}
		// Entity types delegate to InvCountSchemeConst; other data entity types check their
		// property map directly.
		if (entityType instanceof EntityType) {
			return InvCountSchemeConst.isExistField(entityType, fieldKey);
		}
		return entityType.getProperties().containsKey(fieldKey);
	}

	/** 单据的分录 entryKey 上是否有该字段 */
	public static boolean isExistField(MainEntityType entityType, String entryKey, String fieldKey) {
		if (entityType == null) {
			return false;
		}
		// An unknown entry key returns false instead of failing.
		EntityType entry = entityType.getAllEntities().get(entryKey);
		return entry != null && entry.getProperties().containsKey(fieldKey);
	}

	private static boolean isBizAppExist(String appId) {
		// An app counts as deployed when it has at least one menu.
		return !AppMetadataCache.getAppMenusInfoByAppId(appId).isEmpty();
	}
}
