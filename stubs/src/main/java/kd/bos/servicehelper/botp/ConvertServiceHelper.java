// Stand-in for the host platform's push: target bills from source rows' same-named fields, with links recorded.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

/**
 * Makes target bills from the selected source rows by copying same-named fields and applying the rule's field
 * mappings, fires the rule's plug-ins and records a link per target row. The target bills are returned unsaved.
 */
public final class ConvertServiceHelper {

	/** The value of a pushed target row that lists the source rows it came from. */
	public static final String CONVERT_SOURCE = "ConvertSource";

	private ConvertServiceHelper() {
	}

	/** Pushes by the rule the args name (see ConvertRuleElement.find) with an empty option. */
	public static ConvertOperationResult push(PushArgs args) {
		return push(args, ConvertRuleElement.find(args.getRuleId(), args.getSourceEntityNumber(),
				args.getTargetEntityNumber()), OperateOption.create(), Collections.<AbstractConvertPlugIn>emptyList());
	}

	/** Host: pushes by the given rule and option; {@code plugins} run after the rule's own. */
	public static ConvertOperationResult push(PushArgs args, ConvertRuleElement rule, OperateOption option,
			List<AbstractConvertPlugIn> plugins) {
		String srcEntity = args.getSourceEntityNumber() == null ? rule.getSourceEntityNumber() : args.getSourceEntityNumber();
		String tgtEntity = args.getTargetEntityNumber() == null ? rule.getTargetEntityNumber() : args.getTargetEntityNumber();
		ConvertOperationResult result = new ConvertOperationResult();
		Map<String, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			byBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
		}
		ExtendedDataEntitySet set = new ExtendedDataEntitySet();
		Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
		for (List<ListSelectedRow> rows : byBill.values()) {
			Object billId = rows.get(0).getPrimaryKeyValue();
			DynamicObject src = Store.get(srcEntity, billId);
			SourceBillReport report = new SourceBillReport(billId);
			if (src == null) {
				report.setBillFailMessage(String.format("源单%s（%s）不存在。", srcEntity, billId));
				result.getBillReports().add(report);
				continue;
			}
			DynamicObject tgt = new DynamicObject(tgtEntity);
			copyFields(src, tgt, "id", "billno");
			tgt.set("id", Store.newId());
			if (src.values().containsKey("billstatus")) {
				tgt.set("billstatus", "A");
			}
			int made = 0;
			for (Object[] srcRow : sourceRows(src, rows, report)) {
				String entryKey = (String) srcRow[0];
				DynamicObject entry = (DynamicObject) srcRow[1];
				DynamicObject flat = new DynamicObject(srcEntity);
				copyFields(src, flat);
				DynamicObject tRow = null;
				if (entry != null) {
					copyFields(entry, flat, "id");
					flat.set(entryKey + ".id", entry.getPkValue());
					tRow = tgt.getDynamicObjectCollection(rule.getTargetEntryKey(entryKey)).addNew();
					copyFields(entry, tRow, "id", "seq");
				}
				for (String key : flat.values().keySet()) {
					fldProperties.computeIfAbsent(key, DynamicProperty::new);
				}
				applyFieldMaps(rule, flat, tgt, tRow);
				BFTrackerServiceHelper.addLink(srcEntity, src.getPkValue(), entry == null ? 0L : entry.getPkValue(),
						tgtEntity, tgt.getPkValue(), tRow == null ? 0L : tRow.getPkValue());
				if (tRow != null) {
					set.add(rule.getTargetEntryKey(entryKey), new SourceRows(tRow, result.getTargets().size(),
							Collections.singletonList(flat)));
				}
				made++;
			}
			if (made > 0) {
				set.add(tgtEntity, new ExtendedDataEntity(tgt, result.getTargets().size()));
				result.getTargets().add(tgt);
			}
			if (!report.getFailMessage().isEmpty()) {
				result.getBillReports().add(report);
			}
		}
		List<AbstractConvertPlugIn> all = new ArrayList<>();
		for (String name : rule.getPlugins()) {
			try {
				all.add((AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("convert plug-in " + name + ": " + e, e);
			}
		}
		all.addAll(plugins);
		MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgtEntity);
		// Only initialize, afterFieldMapping and afterConvert are raised here, each over all
		// plug-ins before the next event starts; the other events that the platform's convert
		// plug-in base class defines never fire in this stub.
		for (AbstractConvertPlugIn p : all) {
			p.initialize(rule, option, tgtType);
		}
		AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
		for (AbstractConvertPlugIn p : all) {
			p.afterFieldMapping(mapped);
		}
		AfterConvertEventArgs converted = new AfterConvertEventArgs(mapped.getTargetExtDataEntitySet());
		for (AbstractConvertPlugIn p : all) {
			p.afterConvert(converted);
		}
		Map<String, Object> seen = new LinkedHashMap<>();
		seen.put("rule", rule.getId());
		seen.put("source", srcEntity);
		seen.put("target", tgtEntity);
		seen.put("rows", args.getSelectedRows().size());
		seen.put("targets", result.getTargets().size());
		seen.put("message", result.getMessage());
		Recorder.add("push", seen);
		return result;
	}

	/** The (entry key, entry row) pairs to push; a row without entry key stands for all rows of the bill's entries. */
	private static List<Object[]> sourceRows(DynamicObject src, List<ListSelectedRow> rows, SourceBillReport report) {
		List<Object[]> out = new ArrayList<>();
		for (ListSelectedRow row : rows) {
			String entryKey = row.getEntryEntityKey();
			if (entryKey == null || row.getEntryPrimaryKeyValue() == null) {
				boolean any = false;
				for (Map.Entry<String, Object> e : src.values().entrySet()) {
					if (e.getValue() instanceof DynamicObjectCollection) {
						for (DynamicObject entry : (DynamicObjectCollection) e.getValue()) {
							out.add(new Object[] {e.getKey(), entry});
							any = true;
						}
					}
				}
				if (!any) {
					out.add(new Object[] {null, null});
				}
				continue;
			}
			DynamicObject found = null;
			for (DynamicObject entry : src.getDynamicObjectCollection(entryKey)) {
				if (String.valueOf(entry.getPkValue()).equals(String.valueOf(row.getEntryPrimaryKeyValue()))) {
					found = entry;
				}
			}
			if (found == null) {
				report.getLinkEntityRowReports().add(new SourceRowReport(row.getEntryPrimaryKeyValue(),
						String.format("分录行%s（%s）不存在。", entryKey, row.getEntryPrimaryKeyValue())));
			} else {
				out.add(new Object[] {entryKey, found});
			}
		}
		return out;
	}

	/** Copies the plain and reference values (not entries) except the named ones. */
	private static void copyFields(DynamicObject from, DynamicObject to, String... skip) {
		List<String> skipped = java.util.Arrays.asList(skip);
		for (Map.Entry<String, Object> e : from.values().entrySet()) {
			if (!(e.getValue() instanceof DynamicObjectCollection) && !skipped.contains(e.getKey())) {
				to.set(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Source-field and constant mappings; formulas and conditions are not evaluated. A target key "entry.field",
	 * or one the target header does not hold, goes to the target row.
	 */
	private static void applyFieldMaps(ConvertRuleElement rule, DynamicObject flat, DynamicObject tgt, DynamicObject tRow) {
		for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
			Object value;
			if (item.getFieldConvertType() == FieldConvertType.SourceField) {
				String key = item.getSourceFieldKey();
				// A dotted source key that the flattened row does not hold falls back to its last
				// part, so entry.qty reads the qty that copyFields put on the row. Unlike the
				// platform, which follows the path into the referenced data, a reference's
				// sub-field such as material.name is read here as the flattened row's own name
				// value.
				value = flat.values().containsKey(key) || key.indexOf('.') < 0 ? flat.get(key)
						: flat.get(key.substring(key.lastIndexOf('.') + 1));
			} else if (item.getFieldConvertType() == FieldConvertType.CONSTANT) {
				value = item.getConstant().getExpression();
			} else {
				continue;
			}
			String target = item.getTargetFieldKey();
			boolean onRow = tRow != null && (target.indexOf('.') > 0 || !tgt.values().containsKey(target));
			(onRow ? tRow : tgt).set(target.substring(target.indexOf('.') + 1), value);
		}
	}

	/** A pushed target row that also answers "ConvertSource": the source rows it was made from. */
	private static final class SourceRows extends ExtendedDataEntity {

		private final List<DynamicObject> sources;

		SourceRows(DynamicObject row, int billIndex, List<DynamicObject> sources) {
			super(row, billIndex);
			this.sources = sources;
		}

		@Override
		public Object getValue(String name) {
			return CONVERT_SOURCE.equals(name) ? sources : super.getValue(name);
		}
	}
}
