/*
 * Helper of the analysis-service stand-ins (no platform type): sums the data file's fact rows
 *   "$fact": {"fasindex": fasIndexId, "<psa_dimension id>": member, ..., "value": number}
 * of one index by dimension filters, optionally against base periods, and reads the rows they refer
 * to: psa_dimension {id, number, name, dimensiontype ("4" period), dimensionsource {number},
 * entryentityenums [{value, title}]}, psa_analysisperiod {id, name, startdate, enddate,
 * hierarchical, isadjust}, psa_fasindex {id, number}, and member rows of a dimension's source
 * entity {id, name}. Members compare as text: 5, 5L and "5" are one member.
 */
package kd.fi.psa.business.base.fas.service;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class FactTable {

    public static final String FACT = "$fact";
    public static final String PERIOD = "psa_analysisperiod";

    /** One group of summed fact rows: its members as stored (in group-dimension order) and the sum. */
    public static final class Sum {
        public final List<Object> members;
        public BigDecimal value = BigDecimal.ZERO;

        Sum(List<Object> members) {
            this.members = members;
        }
    }

    private FactTable() {
    }

    /** A member (or id) as text; a row gives its id. */
    public static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value).trim();
    }

    /** Members given as an array, a collection or one value, as text. */
    public static Set<String> keys(Object members) {
        Set<String> keys = new LinkedHashSet<>();
        if (members instanceof Object[]) {
            members = java.util.Arrays.asList((Object[]) members);
        }
        if (members instanceof Collection) {
            for (Object member : (Collection<?>) members) {
                if (member != null) {
                    keys.add(key(member));
                }
            }
        } else if (members != null) {
            keys.add(key(members));
        }
        return keys;
    }

    public static BigDecimal decimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** The id of a reference field: the referenced row's id, else the value of field or field_id. */
    public static Object refId(DynamicObject row, String field) {
        Object value = row.getValues().get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value != null ? value : row.getValues().get(field + "_id");
    }

    /**
     * Sums the "value" of the fact rows of index fasIndexId that pass the filters, grouped by
     * groupDims (psa_dimension ids as text). in: dimension -> members kept (empty: any member);
     * notIn: dimension -> members dropped. base null: every row counts for its own period; else
     * base maps a period id to its base period id, and a row of period q counts for every period p
     * with base(p) = q, the filters and the group reading p (last year's rows under this year's).
     */
    public static LinkedHashMap<List<String>, Sum> sum(Object fasIndexId, Map<String, Set<String>> in,
                                                       Map<String, Set<String>> notIn, List<String> groupDims,
                                                       String periodDim, Function<String, String> base) {
        LinkedHashMap<List<String>, Sum> sums = new LinkedHashMap<>();
        if (base != null && periodDim == null) {
            return sums;
        }
        Map<String, List<Object>> baseOf = base == null ? null : new HashMap<>();
        if (base != null) {
            for (DynamicObject period : DataStore.rows(PERIOD)) {
                String basePeriod = base.apply(key(period.getPkValue()));
                if (basePeriod != null) {
                    baseOf.computeIfAbsent(basePeriod, k -> new ArrayList<>()).add(period.getPkValue());
                }
            }
        }
        String index = key(fasIndexId);
        for (DynamicObject fact : DataStore.rows(FACT)) {
            BigDecimal value = decimal(fact.getValues().get("value"));
            if (value == null || index == null || !index.equals(key(fact.getValues().get("fasindex")))) {
                continue;
            }
            Map<String, Object> values = fact.getValues();
            List<Object> periods = baseOf == null ? Collections.singletonList(null)
                    : baseOf.getOrDefault(key(values.get(periodDim)), Collections.emptyList());
            for (Object period : periods) {
                Function<String, Object> member = dim -> baseOf != null && dim.equals(periodDim) ? period : values.get(dim);
                if (!passes(member, in, notIn)) {
                    continue;
                }
                List<String> group = new ArrayList<>(groupDims.size());
                List<Object> members = new ArrayList<>(groupDims.size());
                for (String dim : groupDims) {
                    group.add(key(member.apply(dim)));
                    members.add(member.apply(dim));
                }
                Sum sum = sums.computeIfAbsent(group, k -> new Sum(members));
                sum.value = sum.value.add(value);
            }
        }
        return sums;
    }

    private static boolean passes(Function<String, Object> member, Map<String, Set<String>> in,
                                  Map<String, Set<String>> notIn) {
        for (Map.Entry<String, Set<String>> filter : in.entrySet()) {
            String value = key(member.apply(filter.getKey()));
            if (value == null || !filter.getValue().isEmpty() && !filter.getValue().contains(value)) {
                return false;
            }
        }
        for (Map.Entry<String, Set<String>> filter : notIn.entrySet()) {
            String value = key(member.apply(filter.getKey()));
            if (value != null && filter.getValue().contains(value)) {
                return false;
            }
        }
        return true;
    }

    public static DynamicObject dimension(Object id) {
        return id == null ? null : DataStore.find("psa_dimension", id);
    }

    public static DynamicObject dimensionByNumber(String number) {
        for (DynamicObject dim : DataStore.rows("psa_dimension")) {
            if (Objects.equals(number, dim.getString("number"))) {
                return dim;
            }
        }
        return null;
    }

    /** The number of the psa_dimension row with that id, else the id itself. */
    public static String dimNumber(String dimId) {
        DynamicObject dim = dimension(dimId);
        return dim != null && dim.getString("number") != null ? dim.getString("number") : dimId;
    }

    /** The entity the dimension's members come from (dimensionsource.number; periods: psa_analysisperiod). */
    public static String source(DynamicObject dim) {
        Object source = dim.getValues().get("dimensionsource");
        if (source instanceof DynamicObject) {
            return ((DynamicObject) source).getString("number");
        }
        if (source != null) {
            return String.valueOf(source);
        }
        return "4".equals(dim.getString("dimensiontype")) ? PERIOD : null;
    }

    /** The period dimension: the first of preferred that is one, else the first period dimension. */
    public static String periodDim(Collection<String> preferred) {
        return pick(preferred, PERIOD);
    }

    /** The org dimension (members from bos_org): the first of preferred that is one, else the first. */
    public static String orgDim(Collection<String> preferred) {
        return pick(preferred, "bos_org");
    }

    private static String pick(Collection<String> preferred, String source) {
        for (String dimId : preferred) {
            DynamicObject dim = dimension(dimId);
            if (dim != null && source.equals(source(dim))) {
                return dimId;
            }
        }
        for (DynamicObject dim : DataStore.rows("psa_dimension")) {
            if (source.equals(source(dim))) {
                return key(dim.getPkValue());
            }
        }
        return null;
    }

    /** The member's name: the source entity row's name, the enum entry's title, else the member. */
    public static String memberName(DynamicObject dim, Object member) {
        if (member == null) {
            return null;
        }
        if (dim != null) {
            String source = source(dim);
            DynamicObject row = source == null ? null : DataStore.find(source, member);
            if (row != null && row.getString("name") != null) {
                return row.getString("name");
            }
            Object enums = dim.getValues().get("entryentityenums");
            if (enums instanceof Collection) {
                for (Object entry : (Collection<?>) enums) {
                    DynamicObject e = (DynamicObject) entry;
                    if (key(member).equals(key(e.getValues().get("value")))) {
                        return e.getString("title");
                    }
                }
            }
        }
        return key(member);
    }

    public static String fasIndexNumber(Object fasIndexId) {
        DynamicObject fasIndex = fasIndexId == null ? null : DataStore.find("psa_fasindex", fasIndexId);
        return fasIndex != null && fasIndex.getString("number") != null ? fasIndex.getString("number") : key(fasIndexId);
    }

    /** The period of the same level one year earlier (its start date one year before), or null. */
    public static String lastYear(String periodId) {
        DynamicObject period = DataStore.find(PERIOD, periodId);
        LocalDate start = period == null ? null : date(period, "startdate");
        if (start == null) {
            return null;
        }
        LocalDate target = start.minusYears(1);
        for (DynamicObject other : DataStore.rows(PERIOD)) {
            if (sameKind(period, other) && target.equals(date(other, "startdate"))) {
                return key(other.getPkValue());
            }
        }
        return null;
    }

    /** The period of the same level that ends last before this one starts, or null. */
    public static String previous(String periodId) {
        DynamicObject period = DataStore.find(PERIOD, periodId);
        LocalDate start = period == null ? null : date(period, "startdate");
        if (start == null) {
            return null;
        }
        DynamicObject best = null;
        for (DynamicObject other : DataStore.rows(PERIOD)) {
            LocalDate end = date(other, "enddate");
            if (sameKind(period, other) && end != null && end.isBefore(start)
                    && (best == null || end.isAfter(date(best, "enddate")))) {
                best = other;
            }
        }
        return best == null ? null : key(best.getPkValue());
    }

    private static boolean sameKind(DynamicObject a, DynamicObject b) {
        return Objects.equals(key(a.getValues().get("hierarchical")), key(b.getValues().get("hierarchical")))
                && isAdjust(a) == isAdjust(b);
    }

    private static boolean isAdjust(DynamicObject period) {
        String value = key(period.getValues().get("isadjust"));
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static LocalDate date(DynamicObject row, String field) {
        if (row.getValues().get(field) == null) {
            return null;
        }
        Date date = row.getDate(field);
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
