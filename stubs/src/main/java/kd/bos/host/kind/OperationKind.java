// Stand-in for the host platform's operation pipeline (runner kind "operation"): runs the host's pipeline of an operation with its plug-in and prints the result.
// Scenario: plugin (operation plug-in class), entity, operation (operation key), bills (objects, or ids of stored bills), option;
// sql and tables (as for "upgrade") when the plug-in's own SQL needs tables.
package kd.bos.host.kind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		String entity = json.getString("entity");
		UpgradeKind.setUpTables(json);
		List<DynamicObject> bills = sc.bills(entity, json.getJSONArray("bills"));
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		OperationResult result = execute((AbstractOperationServicePlugIn) sc.plugin(), entity, json.getString("operation"), bills,
				ValidatorKind.option(json), out);
		out.put("result", result(result, bills));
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

	/**
	 * The host's pipeline: onPreparePropertys; onAddValidators, then the status check and the added validators
	 * run and bills with errors drop out; beforeExecuteOperationTransaction (a plug-in may drop bills or
	 * cancel); beginOperationTransaction; the standard effect; endOperationTransaction;
	 * afterExecuteOperationTransaction. A KDBizException stops it and becomes the result's message. What the
	 * pipeline saw (field keys, validators, cancel) goes into trace.
	 */
	public static OperationResult execute(AbstractOperationServicePlugIn plugin, String entity, String operateKey,
			List<DynamicObject> bills, OperateOption option, JSONObject trace) {
		OperationResult result = new OperationResult();
		plugin.initialize(EntityMetadataCache.getDataEntityType(entity), option, result);
		try {
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			plugin.onPreparePropertys(prepare);
			trace.put("fieldKeys", prepare.getFieldKeys());
			AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(bills.toArray(new DynamicObject[0]));
			plugin.onAddValidators(addArgs);
			List<String> names = new ArrayList<>();
			for (AbstractValidator v : addArgs.getValidators()) {
				names.add(v.getClass().getName());
			}
			trace.put("validators", names);

			List<ExtendedDataEntity> ext = ValidatorKind.extend(bills);
			for (ExtendedDataEntity e : ext) {
				String message = OperationServiceHelper.checkStatus(operateKey, e.getDataEntity());
				if (message != null) {
					OperateErrorInfo info = new OperateErrorInfo("status", ErrorLevel.Error, e.getBillPkId());
					info.setTitle(e.getBillNo());
					info.setMessage(message);
					info.setDataEntityIndex(e.getDataEntityIndex());
					result.getValidateResult().getAllErrorInfo().add(info);
				}
			}
			for (AbstractValidator v : addArgs.getValidators()) {
				ValidatorKind.validate(v, entity, operateKey, ext, option, result.getValidateResult());
			}
			List<ExtendedDataEntity> valid = new ArrayList<>();
			for (ExtendedDataEntity e : ext) {
				if (!failed(result, e)) {
					valid.add(e);
				}
			}
			if (valid.isEmpty()) {
				result.setSuccess(false);
				return result;
			}

			BeforeOperationArgs before = new BeforeOperationArgs(operateKey, valid);
			plugin.beforeExecuteOperationTransaction(before);
			if (before.cancel) {
				trace.put("cancelled", true);
				result.setSuccess(false);
				return result;
			}
			DynamicObject[] data = before.getDataEntities();
			plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, data));
			OperationServiceHelper.applyEffect(operateKey, entity, data, result);
			plugin.endOperationTransaction(new EndOperationTransactionArgs(operateKey, data));
			plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, data, before.getValidExtDataEntities()));
		} catch (KDBizException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			result.getSuccessPkIds().clear();
		}
		if (!result.getValidateResult().isSuccess() || !result.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
		}
		return result;
	}

	/** A bill fails when a validator gave it an error or a fatal error; warnings let it through. */
	private static boolean failed(OperationResult result, ExtendedDataEntity e) {
		for (OperateErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
			if (info.getLevel() != ErrorLevel.Warning && ValidatorKind.concerns(info, e.getDataEntityIndex(), e.getDataEntity())) {
				return true;
			}
		}
		return false;
	}

	/** The result as printed: success, message, the ids that passed, and each bill's messages. */
	public static JSONObject result(OperationResult result, List<DynamicObject> bills) {
		JSONObject r = new JSONObject(new LinkedHashMap<>());
		r.put("success", result.isSuccess());
		r.put("message", result.getMessage());
		r.put("successPkIds", Json.of(result.getSuccessPkIds()));
		List<OperateErrorInfo> infos = new ArrayList<>(result.getValidateResult().getAllErrorInfo());
		infos.addAll(result.getAllErrorInfo());
		r.put("bills", ValidatorKind.report(bills, infos));
		return r;
	}
}
