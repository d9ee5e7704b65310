/*
 * Enterprise capability dimensions that indicators are grouped under, each with a two-digit code
 * and a localized name. The codes do not follow declaration order; for example, the first constant
 * has code "03".
 */
package kd.fi.psa.assistant.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum IndexEnum {
    YINGLI("03", new MultiLangEnumBridge("盈利能力","IndexEnum_0","fi-psa-assistant")),
    ZICHAN("05", new MultiLangEnumBridge("资产质量","IndexEnum_1","fi-psa-assistant")),
    CHANGZHAI("01",new MultiLangEnumBridge("偿债能力","IndexEnum_2","fi-psa-assistant")),
    CHENGZHANG("02",new MultiLangEnumBridge("成长能力","IndexEnum_3","fi-psa-assistant")),
    YINGYUN("04",new MultiLangEnumBridge("营运能力","IndexEnum_4","fi-psa-assistant")),
    XIANJIN("06",new MultiLangEnumBridge("现金流","IndexEnum_5","fi-psa-assistant")),
    QITA("07",new MultiLangEnumBridge("其他","IndexEnum_6","fi-psa-assistant"));
    String code;
    MultiLangEnumBridge name;
    /**
     * Returns a fixed display order: profitability, operations, asset quality, solvency, growth,
     * cash flow, other. This differs from declaration order. A new fixed-size list is built on
     * each call, so add or remove throw UnsupportedOperationException.
     */
    public static List<IndexEnum> getDimensionEnums(){
        return Arrays.asList(new IndexEnum[]{YINGLI,YINGYUN,ZICHAN,CHANGZHAI,CHENGZHANG,XIANJIN,QITA});
    }

    IndexEnum(String code,MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }
    public String getCode() {
        return code;
    }
    public String getName(){return name.loadKDString();}
    /**
     * Matches against the name in the current language, so a Chinese name matches only while that
     * language is active. This is an instance method, but its result does not depend on the
     * receiver. An unknown name gives null.
     */
    public String  getCode(String name){
        for (IndexEnum index :IndexEnum.values()){
            if (index.getName().equals(name)){
                return index.getCode();
            }
        }
        return null;
    }
}
