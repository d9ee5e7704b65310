/*
 * Localized names of the index analysis categories: overall performance, the six ability groups
 * and the overall composite score. Each getter passes its Chinese text with a key from
 * IndexConstant_0 to IndexConstant_7 in the fi-psa-assistant project to ResManager.loadKDString on
 * every call, so nothing is cached.
 */
package kd.fi.psa.assistant.common.constant;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标常量
 *
 */
public class IndexConstant {
    /**
     * 整体表现
     */
    public static String getOVERALL() {
        return ResManager.loadKDString("整体表现", "IndexConstant_0", "fi-psa-assistant", new Object[0]);
    }

    /**
     * 盈利能力
     */
    public static String getYINGLI() {
        return ResManager.loadKDString("盈利能力", "IndexConstant_1", "fi-psa-assistant", new Object[0]);
    }


    /**
     * 资产质量
     */
    public static String getZICHAN() {
        return ResManager.loadKDString("资产质量", "IndexConstant_2", "fi-psa-assistant", new Object[0]);
    }

    /**
     * 偿债能力
     */
    public static String getCHANGZHAI() {
        return ResManager.loadKDString("偿债能力", "IndexConstant_3", "fi-psa-assistant", new Object[0]);
    }

    /**
     * 成长能力
     */
    public static String getCHENGZHANG() {
        return ResManager.loadKDString("成长能力", "IndexConstant_4", "fi-psa-assistant", new Object[0]);
    }

    /**
     * 营运能力
     */
    public static String getYINGYUN() {
        return ResManager.loadKDString("营运能力", "IndexConstant_5", "fi-psa-assistant", new Object[0]);
    }

    /**
     * 现金流
     */
    public static String getXIANJIN() {
        return ResManager.loadKDString("现金流", "IndexConstant_6", "fi-psa-assistant", new Object[0]);
    }

    /**
     * 整体综合得分
     */
    public static String getZONGHEDEFEN() {
        return ResManager.loadKDString("整体综合得分", "IndexConstant_7", "fi-psa-assistant", new Object[0]);
    }


    /**
     * Lists the six ability groups in a fixed order (profitability, operations, assets, solvency,
     * growth, cash flow) and leaves out overall performance and the composite score. The list from
     * Arrays.asList is fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static List<String> getDimensionList() {
        return Arrays.asList(
                getYINGLI(),
                getYINGYUN(),
                getZICHAN(),
                getCHANGZHAI(),
                getCHENGZHANG(),
                getXIANJIN()
        );
    }
}
