/*
 * Base class for subscribers of the kit-quantity calculation event: handleEvent parses the event
 * source as JSON into the protected fields and returns the event id. Each call overwrites every
 * field, so the values describe the latest event only.
 */
package kd.scmc.im.mservice.api.mdc.event;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.KDBizEvent;

/**
 * 物料齐套（领料套数计算）事件的订阅基类：把事件参数（JSON）读入字段，供子类处理。
 * 参数：orderids 工单、orderentryids 工单分录、modetype 生产模式、operate 触发的操作、iscloseorder 是否关闭工单、
 * isautocal 是否自动计算、isautoflag 自动/手工标识、pageId 页面。
 */
public abstract class CalMaterialServiceEvent {

	protected Set<String> manuidSet = new LinkedHashSet<>();
	protected Set<String> manuEntryidSet = new LinkedHashSet<>();
	protected String modetype;
	protected String operate;
	protected String iscloseorder;
	protected String isautocal;
	protected String isautoflag;
	protected String pageId;

	public Object handleEvent(KDBizEvent e) {
		// A null or empty source gives an empty object, so the sets come out empty and every
		// string field is null.
		JSONObject param = e.getSource() == null || e.getSource().isEmpty() ? new JSONObject() : JSON.parseObject(e.getSource());
		manuidSet = toSet(param.get("orderids"));
		manuEntryidSet = toSet(param.get("orderentryids"));
		modetype = param.getString("modetype");
		operate = param.getString("operate");
		iscloseorder = param.getString("iscloseorder");
		isautocal = param.getString("isautocal");
		isautoflag = param.getString("isautoflag");
		pageId = param.getString("pageId");
		return e.getEventId();
	}

	private static Set<String> toSet(Object value) {
		// Example: [1001, 1001, 1002] yields {1001, 1002} in that order; a single value yields a
		// one-element set; null yields an empty set.
		Set<String> set = new LinkedHashSet<>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				set.add(String.valueOf(o));
			}
		} else if (value != null) {
			set.add(String.valueOf(value));
		}
		return set;
	}
}
