/*
 * Handles a material-calculation business event: the parent handler runs first, then the inherited
 * order and entry id sets, mode type and flags are logged and passed to CalMaterialServiceOp. For
 * some operations it also publishes a "closeMftOrder" event carrying those values as JSON. The
 * event id is returned either way.
 */
package kd.scmc.im.mservice.mdc.event;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.mservice.api.mdc.event.CalMaterialServiceEvent;

/**
 * 物料齐套服务事件处理类
 */
public class CalMaterialServiceEventImpl extends CalMaterialServiceEvent {

	private static final Log logger = LogFactory.getLog(CalMaterialServiceEventImpl.class);

	@Override
	public Object handleEvent(KDBizEvent e) {
		// Runs first, so the inherited fields logged and used below are read only after the parent
		// call returns.
		super.handleEvent(e);
		logger.info("初始化参数："+ "manuentryid:" + manuEntryidSet);
		logger.info("初始化参数："+ "manuid:" + manuidSet);
		logger.info("初始化参数："+ "modetype:" + modetype);
		logger.info("初始化参数："+ "iscloseorder:" + iscloseorder);
		logger.info("初始化参数//手工关闭1  自动0："+ "isautoflag:" + isautoflag);
		logger.info("初始化参数："+ "isautocal:" + isautocal + "-----operate:" + operate);
		CalMaterialServiceOp calmaterialserviceop = new CalMaterialServiceOp(manuidSet, manuEntryidSet, modetype,isautocal);
		calmaterialserviceop.invoke();
        // Since && binds tighter than ||, the test reads (audit and iscloseorder "1") or shut or
        // chargeagainst; "shut" publishes whatever iscloseorder is, while "audit" with
        // iscloseorder "0" or null does not.
        if("audit".equalsIgnoreCase(operate) && "1".equals(iscloseorder) || "shut".equalsIgnoreCase(operate) || "chargeagainst".equalsIgnoreCase(operate)){
            Map<String, Object> calparam = new HashMap<>(20);
            calparam.put("orderentryids",manuEntryidSet);
            calparam.put("modetype",modetype);
            calparam.put("pageId",pageId);
            calparam.put("iscloseorder",iscloseorder);
            calparam.put("isautoflag",isautoflag);
            calparam.put("appId","im");
            // The map becomes the JSON string payload for closeMftOrder, and appId is always "im".
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("closeMftOrder", jsonString);
        }
		return e.getEventId();
	}
}
