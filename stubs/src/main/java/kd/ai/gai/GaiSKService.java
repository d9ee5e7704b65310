/*
 * Stand-in for the AI platform's structured vector search (working replacement without
 * embeddings). vectorSearch({query, repoSchemaNumber, similarity, topK}) scores the items of the
 * data file's table
 *   "$vector": {"schema": repoSchemaNumber, "target": name of the text field in data (default
 *               "name"), "data": {"id": ..., <target field>: text, "indexType", "mainIndexId",
 *               "orgtype", ...}}
 * by the character-bigram Dice coefficient of the target text and the query (both lower-cased, with
 * blanks and punctuation dropped, so a query such as ["总部"] is read as 总部; 1.0 for equal text),
 * drops items under `similarity`, keeps the best `topK` and returns the JSON array
 * [{"target", "score", "data"}] as text; "" on failure.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class GaiSKService {

    public static String vectorSearch(String paramJson) {
        try {
            JSONObject param = JSON.parseObject(paramJson);
            String query = param.getString("query");
            String schema = param.getString("repoSchemaNumber");
            if (query == null || schema == null) {
                return "";
            }
            double min = param.getDoubleValue("similarity");
            int topK = param.containsKey("topK") ? param.getIntValue("topK") : 10;
            List<JSONObject> hits = new ArrayList<>();
            for (DynamicObject item : DataStore.rows("$vector")) {
                if (!schema.equals(item.getString("schema"))) {
                    continue;
                }
                String target = item.getString("target") == null ? "name" : item.getString("target");
                Object data = item.get("data");
                if (!(data instanceof DynamicObject)) {
                    continue;
                }
                Map<String, Object> values = plain((DynamicObject) data);
                Object text = values.get(target);
                if (text == null) {
                    continue;
                }
                double score = similarity(query, String.valueOf(text));
                if (score < min) {
                    continue;
                }
                JSONObject hit = new JSONObject(true);
                hit.put("target", target);
                hit.put("score", BigDecimal.valueOf(score).setScale(4, RoundingMode.HALF_UP));
                hit.put("data", values);
                hits.add(hit);
            }
            hits.sort((a, b) -> b.getBigDecimal("score").compareTo(a.getBigDecimal("score")));
            JSONArray result = new JSONArray(new ArrayList<>(hits.subList(0, Math.min(Math.max(topK, 0), hits.size()))));
            return result.toJSONString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Character-bigram Dice coefficient (single characters for one-character text). */
    static double similarity(String a, String b) {
        String x = normalize(a);
        String y = normalize(b);
        if (x.isEmpty() || y.isEmpty()) {
            return 0;
        }
        if (x.equals(y)) {
            return 1;
        }
        int n = x.length() < 2 || y.length() < 2 ? 1 : 2;
        Map<String, Integer> grams = new HashMap<>();
        for (int i = 0; i + n <= x.length(); i++) {
            grams.merge(x.substring(i, i + n), 1, Integer::sum);
        }
        int common = 0;
        for (int i = 0; i + n <= y.length(); i++) {
            String gram = y.substring(i, i + n);
            Integer count = grams.get(gram);
            if (count != null && count > 0) {
                grams.put(gram, count - 1);
                common++;
            }
        }
        return 2.0 * common / ((x.length() - n + 1) + (y.length() - n + 1));
    }

    private static String normalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        text.toLowerCase().codePoints().filter(Character::isLetterOrDigit).forEach(sb::appendCodePoint);
        return sb.toString();
    }

    /** The item's fields, a nested row given as its field map. */
    private static Map<String, Object> plain(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Collection) {
                List<Object> list = new ArrayList<>();
                for (Object o : (Collection<?>) v) {
                    list.add(o instanceof DynamicObject ? plain((DynamicObject) o) : o);
                }
                v = list;
            }
            values.put(e.getKey(), v instanceof DynamicObject ? plain((DynamicObject) v) : v);
        }
        return values;
    }
}
