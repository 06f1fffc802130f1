/*
 * Looks up entity names in the StockChangeMapping table and turns a missing mapping into a
 * localized business exception. It also builds lists of target document names, either from the
 * same table or from a fixed set. The static methods share no state, and the private constructor
 * stops the class from being instantiated.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class EntityNameUtils {

    private EntityNameUtils() {
    }

    /**
     *
     * @param srcIndex
     *            源实体序号
     * @param targetIndex
     *            目标实体序号
     * @param srcName
     *            原实体名字
     * @return 转化之后的实体名字
     */
    public static String getEntityName(int srcIndex, int targetIndex, String srcName) {

        String stockName = StockChangeMapping.getEntityName(srcIndex, targetIndex, srcName);
        // A result of "0" or an empty string counts as no mapping and falls through to the
        // exception.
        if (!stockName.equals("0") && !stockName.equals("")) {
            return stockName;
        }
        // The placeholders are filled in order with the source index, the source name and then the
        // target index.
        String info = String.format(
            ResManager.loadKDString("根据%1$s%2$s获取%3$s失败，请联系制造云mmc管理员维护实体映射。",
                "EntityNameUtils_0", "scmc-mm-mdc"),
            srcIndex, srcName, targetIndex);
        throw new KDBizException(info);
    }

    /**
     * 获取所有组件清单变更单的目标单据
     */
    public static List<String> getAllStockChangeName() {
        String[] mappings = StockChangeMapping.mappings;
        List<String> allStockChangeName = new ArrayList<>(10);
        for (String mapping : mappings) {
            // Each mapping is a comma-separated row, and its fourth field (index 3) holds the
            // target name. Rows whose field is "0" or empty are skipped, and duplicate names are
            // kept.
            String[] split = mapping.split(",");
            if (!split[3].equals("0") && !split[3].equals("")) {
                allStockChangeName.add(split[3]);
            }
        }

        // 如果为空则抛异常
        if (allStockChangeName.isEmpty()) {
            // Thrown when no row yields a usable name, which includes an empty mapping array.
            throw new KDBizException(
                ResManager.loadKDString("获取所有组件清单变更单失败，请联系制造云mmc管理员维护实体映射。",
                    "EntityNameUtils_1", "scmc-mm-mdc"));
        }

        return allStockChangeName;
    }

    /**
     * 返回关联om的目标单据
     */
    public static List<String> getAllOmStockName() {
        // Each call returns a new mutable list of six fixed names that are not read from the
        // mapping table.
        List<String> allStockChangeName = new ArrayList<>(10);
        allStockChangeName.add("om_componentlist");
        allStockChangeName.add("om_xxcomponentlist");
        allStockChangeName.add("om_xmftstock");
        allStockChangeName.add("om_mftstock");
        allStockChangeName.add("im_mdc_omcmplinbill");
        allStockChangeName.add("im_mdc_omoutbill");
        return allStockChangeName;
    }
}
