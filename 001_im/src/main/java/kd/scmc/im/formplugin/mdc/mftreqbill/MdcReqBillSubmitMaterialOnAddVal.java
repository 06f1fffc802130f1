/*
 * Warns before a production material requisition bill is submitted when entry rows share the same
 * key of organization, work order number and material, either within the same bill or with other
 * saved bills of entity im_mdc_mftreqbill. getOrgMaterinfo runs one query for all bills being
 * validated and maps each key to the bill numbers that hold it. For each bill, valEntrys first
 * reports rows that repeat within the bill and records their row numbers in a shared set. Rows not
 * in that set are then checked against the map through getDifBillno. All messages for a bill are
 * gathered and raised as a single warning that asks whether to continue.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @程序功能:生产领料申请单，明细行中，工单与物料与已有的数据相同时给出提示
 */
public class MdcReqBillSubmitMaterialOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        // 查询所有相同工单、相同物料的数据
        Map<String, List<String>> orgMaterinfo = this.getOrgMaterinfo();
        // The map above was built once from every bill in this batch, so each bill here only does
        // lookups and no further queries.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject reqBill = rowDataEntity.getDataEntity();
            // A bill with no organization gets no check and no warning, even if its rows repeat.
            if (reqBill.getDynamicObject("org") == null) {
                continue;
            }
            String org = reqBill.getDynamicObject("org").getPkValue().toString();
            String sbillno = reqBill.getString("billno");
            StringBuilder errinfo = new StringBuilder();
            // 单据分录行记录
            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
            // Filled by valEntrys with 1-based row numbers, matching the i + 1 used below.
            Set<Integer> existSeq = new HashSet<>(16);
            // 首先判断所有行中是否有相同的
            this.valEntrys(entrys, errinfo, existSeq, org);
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // A row already reported as repeating within this bill is not also reported
                // against other bills.
                if (existSeq.contains(i + 1)) {
                    // 跳过相同行
                    continue;
                }
                // Returns "" when the row has no key or only matches this bill itself, so the
                // message below is skipped.
                String billno = getDifBillno(entry, orgMaterinfo, org, sbillno);
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                if (!"".equals(billno)) {
                    errinfo.append(String.format(
                            ResManager.loadKDString("第%1$s行分录对应的工单物料%2$s %3$s在生产领料申请单%4$s上存在相同的申请记录。",
                                     "MdcReqBillSubmitMaterialOnAddVal_3", "scmc-mm-mdc", new Object[0]),
                            i + 1, master.getString("number"), master.getString("name"), billno));

                }

            }
            // A warning, not an error, so the user can confirm and still submit.
            if(!"".equals(errinfo.toString())){
            	addWarningMessage(rowDataEntity,String.format(ResManager.loadKDString("%s是否继续提交领料申请？",
                        "MdcReqBillSubmitMaterialOnAddVal_1", "scmc-mm-mdc", new Object[0]),
                        errinfo.toString()));
            }
            
        }
    }

    
    /**
     * 检查单据分录行中数据是否重复
     * 
     * @param entrys——分录行指向集合
     * @param errinfo——错误信息
     * @param existSeq——已经存在的行序号
     * @param org1——主业务组织id
     */
    private void valEntrys(DynamicObjectCollection entrys, StringBuilder errinfo, Set<Integer> existSeq, String org1) {
        // Groups 1-based row numbers by key; for example, rows 1 and 3 with key K give {K: [1,
        // 3]}.
        Map<String, List<Integer>> infoSeq = new HashMap<>(16);
        String str;
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // 主业务组织+工单+物料
            str = getStr(entry, org1);
            // Rows without an order number or material have no key and are never compared.
            if ("".equals(str)) {
                continue;
            }
            List<Integer> seqList = infoSeq.get(str);
            if (seqList == null) {
                seqList = new ArrayList<>(16);
            }
            seqList.add(i + 1);

            infoSeq.put(str, seqList);
        }
        for (Map.Entry<String, List<Integer>> m : infoSeq.entrySet()) {
            List<Integer> value = m.getValue();
            // A key held by only one row is not a repeat.
            if (value == null || value.size() <= 1) {
                continue;
            }
            // Stripping the brackets from [1, 3] gives "1, 3" for the message.
            errinfo.append(String.format(
                    ResManager.loadKDString("第%s行分录对应的工单物料相同",
                             "MdcReqBillSubmitMaterialOnAddVal_2", "scmc-mm-mdc", new Object[0]),
                    StringUtils.strip(value.toString(), "[]")));
            // Marks these rows so validate skips the cross-bill check for them.
            for (Integer seq : value) {
                existSeq.add(seq);
            }

        }
    }

    /**
     * 获取当前单据分录行，是否有与其他申请单相同的信息
     * 
     * @param entry——分录行信息
     * @param orgMaterinfo——已有申请单信息
     * @param org1——主业务组织id
     * @param sbillno——当前单据编号
     * @return billno——相同的单据编号
     */
    private String getDifBillno(DynamicObject entry, Map<String, List<String>> orgMaterinfo, String org1,
            String sbillno) {
        String billno = "";
        // 主业务组织+工单+物料
        String str = getStr(entry, org1);
        if ("".equals(str)) {
            return billno;
        }

        // A null list means no queried bill holds this key.
        List<String> list = orgMaterinfo.get(str);
        if (list == null) {
            return billno;
        }
        // 去除当前单据编号
        List<String> newlist = this.getNewList(list, sbillno);
        if (newlist.isEmpty()) {
            return billno;
        }
        // For example, ["A", "B"] becomes "A, B".
        return StringUtils.strip(newlist.toString(), "[]");
    }

    /**
     * 根据已有单据编号，获取去重且不含当前单据编号的list
     * 
     * @param list
     * @param sbillno
     * @return newlist
     */
    private List<String> getNewList(List<String> list, String sbillno) {
        // Drops repeats and keeps first-seen order, because one bill can match through several
        // entries.
        List<String> newlist = new ArrayList<>(list.size());
        for (String billno : list) {
            if (!billno.equals(sbillno) && !newlist.contains(billno)) {
                newlist.add(billno);
            }
        }
        return newlist;
    }

    /**
     * 获取当前分录数据的唯一标识值
     */
    private String getStr(DynamicObject entry, String org) {
        // The key uses the material primary key, rendered as a string, the same form the query in
        // getOrgMaterinfo returns.
        if (!"".equals(entry.getString("orderno"))) {
            String orderno = entry.getString("orderno");
            if (entry.getDynamicObject("material") != null) {
                String material = entry.getDynamicObject("material").getPkValue().toString();
                return getMaterialInfo(org, orderno, material);
            }
        }
        return "";
    }

    /**
     * 获取已有申请单中组织+工单+物料对应的单据编号
     */
    private Map<String, List<String>> getOrgMaterinfo() {
        // The key map for every bill in the batch, shared by all bills checked in validate.
        Map<String, List<String>> orgMaterinfo = new HashMap<>(16);
        Set<Long> orgSet = new HashSet<>(16);
        Set<String> orderSet = new HashSet<>(16);
        Set<Long> materialSet = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject reqBill = rowDataEntity.getDataEntity();
            if (reqBill.getDynamicObject("org") != null) {
                orgSet.add((Long)reqBill.getDynamicObject("org").getPkValue());
            }
            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                if (!"".equals(entry.getString("orderno"))) {
                    orderSet.add(entry.getString("orderno"));
                }
                if (entry.getDynamicObject("material") != null) {
                    materialSet.add((Long)entry.getDynamicObject("material").getPkValue());
                }
            }
        }
        // If any set is empty, no query runs and the empty map means no cross-bill warnings.
        if (orgSet.isEmpty() || orderSet.isEmpty() || materialSet.isEmpty()) {
            return orgMaterinfo;
        }
        // These filters match any mix of the collected organizations, orders and materials. The
        // exact three-part key is matched later by map lookup.
        QFilter q = new QFilter("org", "in", orgSet);
        q.and("billentry.orderno", "in", orderSet);
        q.and("billentry.material", "in", materialSet);
        // Entry fields are selected, so one bill can come back in several rows and its number can
        // repeat in a list.
        DynamicObjectCollection querys =
            QueryServiceHelper.query("im_mdc_mftreqbill", "billno,org,billentry.orderno,billentry.material",
                new QFilter[] { q });
        for (DynamicObject query : querys) {
            String org = query.getString("org");
            String orderno = query.getString("billentry.orderno");
            String material = query.getString("billentry.material");
            // Built the same way as getStr, so the lookups in getDifBillno find these keys.
            String key = getMaterialInfo(org, orderno, material);
            // 获得原来的值
            List<String> list = orgMaterinfo.get(key);

            if (list == null) {
                list = new ArrayList<>(16);
            } 
            list.add(query.getString("billno"));
            orgMaterinfo.put(key, list);
        }
        return orgMaterinfo;
    }

    /**
     * 获取组织-工单-物料行的标识值
     */
    private String getMaterialInfo(String org, String orderno, String material) {
        // The parts are joined in the order organization, order number, material, with no
        // separator; both callers depend on this order.
        StringBuilder sb = new StringBuilder();
        sb.append(org);
        sb.append(orderno);
        sb.append(material);
        return sb.toString();
    }

}
