// Stand-in for the platform's application parameter helper on the data file's "$appparam" rows
// {key, value, optional org}: a row of the parameter's organization wins over a row without org; rows of
// other organizations are skipped. Values come back as loaded, but whole numbers that fit an int become
// Integer (the platform's integer parameters) and nested objects/arrays become Maps/Lists.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.DataStore;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        String org = param.getOrgId() == null ? null : param.getOrgId().toString();
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> orgValues = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.rows("$appparam")) {
            Object key = row.get("key");
            Object rowOrg = row.get("org");
            if (rowOrg instanceof DynamicObject) {
                rowOrg = ((DynamicObject) rowOrg).getPkValue();
            }
            if (key == null) {
                continue;
            }
            if (rowOrg == null || "".equals(rowOrg.toString())) {
                values.put(key.toString(), plain(row.get("value")));
            } else if (rowOrg.toString().equals(org)) {
                orgValues.put(key.toString(), plain(row.get("value")));
            }
        }
        values.putAll(orgValues);
        return values;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }

    private static Object plain(Object v) {
        if (v instanceof Long && (Long) v >= Integer.MIN_VALUE && (Long) v <= Integer.MAX_VALUE) {
            return ((Long) v).intValue();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getValues();
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plain(x)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        return v;
    }
}
