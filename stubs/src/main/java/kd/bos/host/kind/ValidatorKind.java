// Stand-in for the host platform's validation of an operation (runner kind "validator"): runs one operation validator on the scenario's bills and prints each bill's messages with their level.
// Scenario: plugin (validator class), entity, operation (operation key), bills (objects, or ids of stored bills), option (variables);
// sql and tables (as for "upgrade") when the validator's own SQL needs tables.
package kd.bos.host.kind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;

public class ValidatorKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		String entity = json.getString("entity");
		UpgradeKind.setUpTables(json);
		List<DynamicObject> bills = sc.bills(entity, json.getJSONArray("bills"));
		ValidateResult result = new ValidateResult();
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			validate((AbstractValidator) sc.plugin(), entity, json.getString("operation"), extend(bills), option(json), result);
		} catch (KDBizException e) {
			out.put("error", e.getMessage());
		}
		out.put("bills", report(bills, result.getAllErrorInfo()));
		JSONArray data = new JSONArray();
		for (DynamicObject bill : bills) {
			data.add(Json.object(bill));
		}
		out.put("data", data);
		if (json.getJSONArray("tables") != null) {
			out.put("tables", UpgradeKind.tables(json));
		}
		return out;
	}

	/** The bills as the host hands them to validators: each with its position in the batch. */
	public static List<ExtendedDataEntity> extend(List<DynamicObject> bills) {
		List<ExtendedDataEntity> ext = new ArrayList<>(bills.size());
		for (int i = 0; i < bills.size(); i++) {
			ext.add(new ExtendedDataEntity(bills.get(i), i));
		}
		return ext;
	}

	/** The scenario's option: each key of {@code option} becomes a variable (as text). */
	public static OperateOption option(JSONObject json) {
		OperateOption option = OperateOption.create();
		JSONObject src = json.getJSONObject("option");
		if (src != null) {
			for (Map.Entry<String, Object> e : src.entrySet()) {
				option.setVariableValue(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		return option;
	}

	/**
	 * Runs a validator as the host does: the entity and operation (unless the validator was given its own), the
	 * option, the entity type, the result shared by the operation's validators, then the bills.
	 */
	public static void validate(AbstractValidator validator, String entity, String operateKey, List<ExtendedDataEntity> bills,
			OperateOption option, ValidateResult result) {
		if (validator.getEntityKey() == null) {
			validator.setEntityKey(entity);
		}
		if (validator.getOperateKey() == null) {
			validator.setOperateKey(operateKey);
		}
		validator.setOption(option);
		validator.setValidateContext(new ValidateContext(EntityMetadataCache.getDataEntityType(validator.getEntityKey())));
		validator.setValidateResult(result);
		validator.setDataEntities(bills.toArray(new ExtendedDataEntity[0]));
		validator.validate();
	}

	/** Each bill with the messages that concern it. */
	public static JSONArray report(List<DynamicObject> bills, List<OperateErrorInfo> infos) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < bills.size(); i++) {
			DynamicObject bill = bills.get(i);
			JSONObject b = new JSONObject(new LinkedHashMap<>());
			b.put("id", Json.of(bill.getPkValue()));
			b.put("billno", bill.getString("billno"));
			JSONArray errors = new JSONArray();
			for (OperateErrorInfo info : infos) {
				if (concerns(info, i, bill)) {
					errors.add(message(info));
				}
			}
			b.put("errors", errors);
			out.add(b);
		}
		return out;
	}

	static boolean concerns(OperateErrorInfo info, int index, DynamicObject bill) {
		if (info.getDataEntityIndex() >= 0) {
			return info.getDataEntityIndex() == index;
		}
		return info.getPkValue() != null && String.valueOf(info.getPkValue()).equals(String.valueOf(bill.getPkValue()));
	}

	static JSONObject message(OperateErrorInfo info) {
		JSONObject m = new JSONObject(new LinkedHashMap<>());
		m.put("level", String.valueOf(info.getLevel()));
		m.put("message", info.getMessage());
		m.put("by", info.getErrorCode());
		return m;
	}
}
