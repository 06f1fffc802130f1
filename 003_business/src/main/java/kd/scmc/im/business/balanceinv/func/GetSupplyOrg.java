/*
 * Supplies the formula function GetSupplyOrg, which picks an organisation id for a row. For a
 * pm_purorderbill row with a nonzero owner it returns the owner; otherwise it derives the id from
 * the inventory org's delegation relation and the requesting org's company. Organisation-service
 * lookups are cached in two per-instance maps. getInstance returns a fresh instance for each
 * expression context, so the caches start empty each time.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GetSupplyOrg implements BOSUDFunction {
    private Log logger = LogFactory.getLog(GetSupplyOrg.class);
    private ExpressionContext expContext;
    /**
     * Holds the delegation relation per inventory org id, as returned by getOrgRelation.
     */
    private Map<Long, Map<String, Object>> delegationOrgMap = new HashMap<>(16);
    /**
     * Holds the company id per org id; 0 is stored when no company was found.
     */
    private Map<Long, Long> accountOrgMap = new HashMap<>(16);

    public GetSupplyOrg() {
    }

    public GetSupplyOrg(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expressionContext) {
        return new GetSupplyOrg(expressionContext);
    }

    @Override
    public String getName() {
        return "GetSupplyOrg";
    }

    @Override
    public Object call(Object... objects) {

        // Arguments are positional: entity number, owner, inventory org, requesting org. At least
        // four non-null arguments are needed, and positions 1 to 3 must parse as longs.
        String entityNumber = objects[0].toString();
        long ownerId = Long.parseLong(objects[1].toString());
        Long orgId = Long.parseLong(objects[2].toString());
        Long reqOrgId = Long.parseLong(objects[3].toString());
        logger.info("单据编码：" + entityNumber + "货主：" + ownerId + "库存组织：" +orgId+ "需求组织："+reqOrgId);
        // For example, ("pm_purorderbill", 5, 7, 9) returns 5 without any lookup, while an owner
        // of 0 falls through to the org rules.
        if ("pm_purorderbill".equals(entityNumber) && ownerId != 0L) {
            return ownerId;
        }

        return getSupplyOrg(orgId,reqOrgId);
    }

    /**
     * Checks in order: an inventory org of 0 gives 0; no delegated orgs gives the inventory org's
     * company; a requesting org of 0 gives 0; then the requesting org's company if it is
     * delegated; then the first isDefault entry; then the first entry's org id.
     */
    private long getSupplyOrg(long orgId,long reqOrgId) {
        if (orgId != 0L) {
            Map<String, Object> delegation = getDelegationMap(orgId);
            delegation = delegation == null ? new HashMap<>(0) : delegation;
            List<Long> orgIdsList = (List<Long>) delegation.get("orgId");
            if (orgIdsList == null || orgIdsList.size() == 0) {
                return getAccountOrg(orgId);
            }
            // With delegated orgs present but no requesting org, nothing below runs and the result
            // is 0.
            if (reqOrgId != 0L){
                long reqAccountOrg = getAccountOrg(reqOrgId);
                // A set makes the membership test independent of how many delegated ids there are.
                Set<Long> orgIdsSet = new HashSet<>(orgIdsList);
                if (orgIdsSet.contains(reqAccountOrg)){
                    return reqAccountOrg;
                }
                List<Map<String, Object>> detailList = (List<Map<String, Object>>) delegation.get("data");
                for (Map<String, Object> detailMap : detailList) {
                    Boolean isDefault = (Boolean) detailMap.get("isDefault");
                    Object id = detailMap.get("orgId");
                    if (isDefault && id != null) {
                        return Long.parseLong(id.toString());
                    }
                }
                Object firstOrgId = detailList.get(0).get("orgId");
                if (firstOrgId != null) {
                    return Long.parseLong(firstOrgId.toString());
                }
            }

        }
        return 0L;
    }

    private Map<String, Object> getDelegationMap(long orgId) {
        Map<String, Object> delegation = delegationOrgMap.get(orgId);
        if (delegation == null) {
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(orgId);
            // The relation is queried from orgId's side, between view types "10" and "05", with
            // direction "fromorg".
            param.setFromViewType("10");
            param.setToViewType("05");
            param.setDirectViewType("fromorg");
            delegation = OrgUnitServiceHelper.getOrgRelation(param);
            delegationOrgMap.put(orgId, delegation);
        }
        return delegation;
    }

    private long getAccountOrg(long orgId) {
        long accountOrgId = 0L;
        Object accountOrg = accountOrgMap.get(orgId);
        if (accountOrg == null) {
            Map<String, Object> orgMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (orgMap != null) {
                // The value under "id" must be a Long for this cast to long to succeed.
                accountOrgId = (long) orgMap.get("id");
            }
            // A miss is cached as 0, so an org without a company is not queried again by this
            // instance.
            accountOrgMap.put(orgId, accountOrgId);
        } else {
            accountOrgId = (long) accountOrg;
        }
        return accountOrgId;
    }
}
