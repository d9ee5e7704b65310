/*
 * Loads an AI index record (psa_agentindex) by number, by id or from an already-loaded object, and
 * answers questions about its dimensions, chart units and underlying index ids. Every constructor
 * funnels into init, which copies id, number and name, builds the ordered dimension map and, for
 * single-aspect records, captures the one index id. Later lookups read the retained record's entry
 * collections directly. Single-aspect records use header and derive-entry fields, while
 * multi-aspect records pick an index by matching an aspect code against each row's analysis-scene
 * list. The org, period and remaining dimensions are derived lazily and cached, and so are the
 * FasIndex objects, one per id.
 */
package kd.fi.psa.assistant.common.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.assistant.common.enums.AgentIndexAspectEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.DeriveIndexFetchTypeEnum;
import kd.fi.psa.assistant.common.enums.DeriveIndexTypeEnum;
import kd.fi.psa.assistant.common.enums.DimensionNecessityEnum;
import kd.fi.psa.assistant.common.helper.EntityHelper;

/**
 * AI 索引
 */
public class AgentIndex implements Serializable {
    private static final long serialVersionUID = 960054085880957368L;
    /**
     * AI 索引数据
     */
    private DynamicObject agentIndexDy;

    /**
     * id
     */
    private Long id;

    /**
     * 名称
     */
    private String name;

    /**
     * 全部维度（含组织维度、期间维度）
     */
    private LinkedHashMap<String, AIDimension> allAIDims;

    /**
     * 是否有多方面权限
     */
    private boolean mulAspect;

    /**
     * 组织维度
     */
    private AIDimension orgDim;

    /**
     * 期间维度
     */
    private AIDimension periodDim;

    /**
     * 除 “组织维度、期间维度” 之外的所有维度，这里计算的时候要保证顺序
     */
    private LinkedHashMap<String, AIDimension> otherAIDims;

    /**
     * 单方面权限的索引 id
     */
    private Long singleAspectFasIndexId;

    /**
     * Looks the record up by number through the cache-backed loader and throws KDBizException when
     * none exists, so init never receives null from this path.
     */
    public AgentIndex(String agentIndexNumber) {
        QFilter qFilter = new QFilter("number", "=", agentIndexNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("psa_agentindex",
                qFilter.toArray());
        if (dynamicObject == null) {
            throw new KDBizException("agent index must not be null");
        }
        this.agentIndexDy = dynamicObject;
        init(this.agentIndexDy);
    }

    /**
     * Delegates the existence check to EntityHelper.queryAssertExist, passing the entity name and
     * the label it uses in its error.
     */
    public AgentIndex(Long agentIndexId) {
        this.agentIndexDy = EntityHelper.queryAssertExist(agentIndexId, "psa_agentindex", "agent index");
        init(this.agentIndexDy);
    }

    /**
     * Takes an already-loaded record, as findByFasIndexId does, and rejects null before init reads
     * from it.
     */
    public AgentIndex(DynamicObject agentIndexDy) {
        if (agentIndexDy == null) {
            throw new KDBizException("agent index must not be null");
        }
        this.agentIndexDy = agentIndexDy;
        init(this.agentIndexDy);
    }

    private void init(DynamicObject agentIndexDy) {
        this.id = agentIndexDy.getLong("id");
        this.number = agentIndexDy.getString("number");
        this.name = agentIndexDy.getString("name");

        DynamicObjectCollection dimEntryCol = agentIndexDy.getDynamicObjectCollection("dimentry");
        // The capacity is twice the row count, so the map does not need to grow while it is being
        // filled.
        this.allAIDims = new LinkedHashMap<>(dimEntryCol.size() * 2);
        for (DynamicObject dimEntry : dimEntryCol) {
            AIDimension aiDimension = new AIDimension(dimEntry);
            // Keys by dimension number. A later row with the same number replaces the earlier
            // value but keeps the earlier position, because LinkedHashMap keeps insertion order
            // when a key is put again.
            this.allAIDims.put(aiDimension.getDimension().getNumber(), aiDimension);
        }
        this.mulAspect = agentIndexDy.getBoolean("mulaspect");
        // Only single-aspect records read the header fasindex here; for multi-aspect records
        // singleAspectFasIndexId stays null.
        if (!this.mulAspect) {
            this.singleAspectFasIndexId = agentIndexDy.getDynamicObject("fasindex").getLong("id");
        }
    }

    /**
     * Returns the chart unit configured next to the first place where this index id appears. For a
     * single-aspect record the header index is checked before the derive rows; for a multi-aspect
     * record the index rows are checked before the derive sub-rows. NOTHING is returned for a null
     * id or for an id found nowhere.
     */
    public ChartUnitEnum getChartUnit(Long fasIndexId) {
        if (fasIndexId == null) {
            return ChartUnitEnum.NOTHING;
        }
        if (!this.mulAspect) {
            // 单方面权限
            if (fasIndexId.equals(this.singleAspectFasIndexId)) {
                return ChartUnitEnum.getChartUnitEnum(agentIndexDy.getString("chartunit"));
            }
            DynamicObjectCollection deriveIndexEntryCol = this.agentIndexDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndexEntry : deriveIndexEntryCol) {
                // Rows with an empty index reference are skipped rather than compared.
                if (deriveIndexEntry.getDynamicObject("derive_fasindex") != null
                        && fasIndexId.equals(deriveIndexEntry.getDynamicObject("derive_fasindex").getLong("id"))) {
                    // 如果查询的是取数方案中设定的索引，则返回取数方案中设定的图表单位
                    return ChartUnitEnum.getChartUnitEnum(deriveIndexEntry.getString("derive_chartunit"));
                }
            }
        } else {
            // 多方面权限
            DynamicObjectCollection indexEntryCol = this.agentIndexDy.getDynamicObjectCollection("indexentry");
            for (DynamicObject indexEntry : indexEntryCol) {
                if (indexEntry.getDynamicObject("index_fasindex") != null
                        && fasIndexId.equals(indexEntry.getDynamicObject("index_fasindex").getLong("id"))) {
                    return ChartUnitEnum.getChartUnitEnum(indexEntry.getString("index_chartunit"));
                }
            }
            DynamicObjectCollection deriveIndexEntryCol = this.agentIndexDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndexEntry : deriveIndexEntryCol) {
                DynamicObjectCollection subIndexEntryCol = deriveIndexEntry.getDynamicObjectCollection("deriveindexsubentry");
                for (DynamicObject subIndexEntry : subIndexEntryCol) {
                    if (subIndexEntry.getDynamicObject("subderive_fasindex") != null
                            && fasIndexId.equals(subIndexEntry.getDynamicObject("subderive_fasindex").getLong("id"))) {
                        return ChartUnitEnum.getChartUnitEnum(subIndexEntry.getString("subderive_chartunit"));
                    }
                }
            }
        }
        return ChartUnitEnum.NOTHING;
    }

    /**
     * 寻找指定维度
     */
    public AIDimension findDimension(DimensionNecessityEnum necessityEnum) {
        // Returns the first dimension, in entry order, with the given necessity, or null when no
        // dimension has it; comparing enum constants by identity is enough.
        for (AIDimension dimension : allAIDims.values()) {
            if (necessityEnum == dimension.getNecessity()) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 获取所有的维度汇总值不为空的维度
     */
    public Map<Long, AIDimension> getTotalValueNotEmptyDims() {
        // Works only on the dimensions other than org and period, keeps those with a non-empty
        // total value and keys them by dimension id. Collectors.toMap throws IllegalStateException
        // if two kept dimensions share an id, and the resulting map does not keep entry order.
        return this.getOtherAIDims().values().stream()
                .filter(aiDimension -> StringUtils.isNotEmpty(aiDimension.getDimTotalValue()))
                .collect(Collectors.toMap(aiDimension -> aiDimension.getDimension().getId(), aiDimension -> aiDimension));
    }

    /**
     * Finds the enabled AI index in which this index id appears in any of the four places
     * getChartUnit searches: header or derive row for single-aspect records, index row or derive
     * sub-row for multi-aspect ones. The enable filter is passed alongside, so only enabled
     * records qualify. Null means no enabled record matched.
     */
    public static AgentIndex findByFasIndexId(Long fasIndexId) {
        // 功能启用的
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // 可能是单方面的
        QFilter filter = new QFilter("mulaspect", "=", false).and(new QFilter("fasindex.id", "=", fasIndexId))
                // 取数方案中的索引
                .or(new QFilter("mulaspect", "=", false).and(new QFilter("entryentity.derive_fasindex.id", "=", fasIndexId)))

                // 可能是多方面的
                // ai 的索引中设定的索引
                .or(new QFilter("mulaspect", "=", true).and(new QFilter("indexentry.index_fasindex.id", "=", fasIndexId)))
                // 取数方案中的索引
                .or(new QFilter("mulaspect", "=", true).and(new QFilter("entryentity.deriveindexsubentry.subderive_fasindex.id", "=", fasIndexId)));
        DynamicObject agentIndexDy = BusinessDataServiceHelper.loadSingle("psa_agentindex", new QFilter[]{enableFilter, filter});
        if (agentIndexDy == null) {
            return null;
        }
        return new AgentIndex(agentIndexDy);
    }

    public DynamicObject getAgentIndexDy() {
        return agentIndexDy;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AIDimension getOrgDim() {
        // The result is cached after the first lookup that finds a dimension; if the record has no
        // org dimension the field stays null and every call searches again.
        if (orgDim == null) {
            orgDim = findDimension(DimensionNecessityEnum.ORG);
        }
        return orgDim;
    }

    public AIDimension getPeriodDim() {
        // Uses the same lazy caching as getOrgDim, for the period necessity.
        if (periodDim == null) {
            periodDim = findDimension(DimensionNecessityEnum.PERIOD);
        }
        return periodDim;
    }

    public LinkedHashMap<String, AIDimension> getAllAIDims() {
        return allAIDims;
    }

    public LinkedHashMap<String, AIDimension> getOtherAIDims() {
        // The result is cached, and every caller receives this same map instance. Both getOrgDim
        // and getPeriodDim are dereferenced here, so the record must contain both an org and a
        // period dimension.
        if (otherAIDims == null) {
            // 使用保证原始顺序的方式剔除维度
            otherAIDims = new LinkedHashMap<>(allAIDims);
            otherAIDims.remove(this.getOrgDim().getDimension().getNumber());
            otherAIDims.remove(this.getPeriodDim().getDimension().getNumber());
        }
        return otherAIDims;
    }

    public boolean isMulAspect() {
        return mulAspect;
    }

    /**
     * Resolves the index id for the aspect, which is ignored for single-aspect records, and
     * returns the cached FasIndex for it, or null when no id applies.
     */
    public FasIndex getFasIndex(AgentIndexAspectEnum aspectEnum) {
        Long fasIndexId = getFasIndexId(aspectEnum);
        return loadFasIndexFromCache(fasIndexId);
    }

    /**
     * Works like getFasIndex, but takes the id from the budget derive rows that fetch from an
     * index.
     */
    public FasIndex getBudgetFasIndex(AgentIndexAspectEnum aspectEnum) {
        Long budgetFasIndexId = getBudgetFasIndexId(aspectEnum);
        return loadFasIndexFromCache(budgetFasIndexId);
    }

    /**
     * 缓存已加载的索引详情，按索引 id 存放
     */
    private final Map<Long, FasIndex> fasIndexMap = new HashMap<>(4);
    private String number;

    public Long getSingleAspectFasIndexId() {
        return singleAspectFasIndexId;
    }

    public Map<Long, FasIndex> getFasIndexMap() {
        return fasIndexMap;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns null for multi-aspect records, because singleAspectFasIndexId is set only for
     * single-aspect ones.
     */
    public FasIndex getSingleAspectFasIndex() {
        return loadFasIndexFromCache(singleAspectFasIndexId);
    }

    /**
     * 获取索引 id
     */
    private Long getFasIndexId(AgentIndexAspectEnum aspectEnum) {
        // A single-aspect record has one index for every aspect, so the aspect argument is not
        // consulted.
        if (!this.mulAspect) {
            return this.singleAspectFasIndexId;
        }

        if (aspectEnum == null) {
            return null;
        }
        DynamicObjectCollection indexEntryCol = this.agentIndexDy.getDynamicObjectCollection("indexentry");
        for (DynamicObject indexEntry : indexEntryCol) {
            DynamicObjectCollection indexAspectCol = indexEntry.getDynamicObjectCollection("index_analysisscene");
            // A row with no analysis scene can match no aspect, so it is skipped before its index
            // reference is read.
            if (indexAspectCol.isEmpty()) {
                continue;
            }
            Long fasIndexId = indexEntry.getDynamicObject("index_fasindex").getLong("id");
            for (DynamicObject indexAspectDy : indexAspectCol) {
                String indexAspect = indexAspectDy.getDynamicObject("fbasedataid").getString("number");
                // The first row in entry order whose scene list holds the code wins. For example,
                // with row A (scene X) and row B (scenes X, Y), aspect Y yields B's index and
                // aspect X yields A's.
                if (aspectEnum.getCode().equals(indexAspect)) {
                    return fasIndexId;
                }
            }
        }
        return null;
    }

    /**
     * Scans the derive rows for one typed BUDGET that fetches from an index. On a single-aspect
     * record the first such row's index is returned. On a multi-aspect record that row's sub-rows
     * are searched by aspect code, and if none matches the scan moves on to the next budget row. A
     * null aspect on a multi-aspect record returns null at the first qualifying row.
     */
    private Long getBudgetFasIndexId(AgentIndexAspectEnum aspectEnum) {
        DynamicObjectCollection deriveIndexEntryCol = this.agentIndexDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject deriveIndexEntry : deriveIndexEntryCol) {
            if (!DeriveIndexTypeEnum.BUDGET.getCode().equals(deriveIndexEntry.getString("derive_indextype"))) {
                continue;
            }
            if (!DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(deriveIndexEntry.getString("derive_fetchtype"))) {
                continue;
            }

            if (!this.mulAspect) {
                // 单方面权限
                return deriveIndexEntry.getDynamicObject("derive_fasindex").getLong("id");
            }

            if (aspectEnum == null) {
                return null;
            }

            DynamicObjectCollection subDeriveIndexEntryCol = deriveIndexEntry.getDynamicObjectCollection("deriveindexsubentry");
            for (DynamicObject subDeriveIndexEntry : subDeriveIndexEntryCol) {
                DynamicObjectCollection indexAspectCol = subDeriveIndexEntry.getDynamicObjectCollection("subderive_analysisscene");
                if (indexAspectCol.isEmpty()) {
                    continue;
                }
                Long fasIndexId = subDeriveIndexEntry.getDynamicObject("subderive_fasindex").getLong("id");
                for (DynamicObject indexAspectDy : indexAspectCol) {
                    String indexAspect = indexAspectDy.getDynamicObject("fbasedataid").getString("number");
                    if (aspectEnum.getCode().equals(indexAspect)) {
                        return fasIndexId;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each FasIndex is built at most once per id for this instance and reused afterwards. A null
     * id returns early, so null never becomes a key.
     */
    private FasIndex loadFasIndexFromCache(Long fasIndexId) {
        if (fasIndexId == null) {
            return null;
        }

        return fasIndexMap.computeIfAbsent(fasIndexId, FasIndex::new);
    }

    /**
     * 获取取数方案参考的索引
     *
     * @return 第一个值是取值来源类型，
     * 第二个值代表的是取数方案参考的索引，说明：
     * 1. 单方面权限，第一个值返回类型，第二个值返回索引
     * 2. 不是从索引取值，则第一个值返回类型，第二个值为 null
     * 3. 多方面权限，且从索引取值，则第一个值返回类型，第二个值为符合权限的索引
     * 4. 多方面权限，且从索引取值，但没有符合权限的索引，则第一个值也会返回类型，第二个值为 null
     */
    public Tuple<DeriveIndexFetchTypeEnum, FasIndex> getDeriveIndex(DeriveIndexTypeEnum indexTypeEnum,
                                                                    AgentIndexAspectEnum indexAspectEnum) {
        if (indexTypeEnum == null) {
            return Tuple.create(null, null);
        }
        // Only the first derive row whose type matches is considered, because every branch below
        // returns. Unlike getBudgetFasIndexId, later rows of the same type are never reached.
        DynamicObjectCollection deriveIndexEntryCol = this.agentIndexDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject deriveIndexEntry : deriveIndexEntryCol) {
            // 匹配索引类型
            if (indexTypeEnum.getCode().equals(deriveIndexEntry.getString("derive_indextype"))) {
                DeriveIndexFetchTypeEnum fetchTypeEnum = DeriveIndexFetchTypeEnum.getEnumByCode(deriveIndexEntry.getString("derive_fetchtype"));
                if (DeriveIndexFetchTypeEnum.FASINDEX == fetchTypeEnum) {
                    if (this.mulAspect) { // 多方面权限，要根据索引权限来，因为可能配置了多个索引，但索引权限没有对应的，则也不能从索引获取
                        if (indexAspectEnum == null) {
                            // Without an aspect, a multi-aspect row cannot be narrowed to one
                            // index, so only the fetch type is reported.
                            return Tuple.create(fetchTypeEnum, null);
                        }
                        // 多方面权限且从索引取值，要判断索引的权限
                        DynamicObjectCollection subIndexEntryCol = deriveIndexEntry.getDynamicObjectCollection("deriveindexsubentry");
                        for (DynamicObject subIndexEntry : subIndexEntryCol) {
                            DynamicObjectCollection indexAspectCol = subIndexEntry.getDynamicObjectCollection("subderive_analysisscene");
                            for (DynamicObject indexAspectDy : indexAspectCol) {
                                String indexAspect = indexAspectDy.getDynamicObject("fbasedataid").getString("number");
                                // For example, with type BUDGET, fetch type FASINDEX and aspect Y,
                                // where sub-row 2 lists scene Y, the result is FASINDEX paired
                                // with sub-row 2's index.
                                if (indexAspectEnum.getCode().equals(indexAspect)) {
                                    Long fasIndexId = subIndexEntry.getDynamicObject("subderive_fasindex").getLong("id");
                                    // These tuples carry a newly built FasIndex rather than one
                                    // from fasIndexMap.
                                    return Tuple.create(fetchTypeEnum, new FasIndex(fasIndexId));
                                }
                            }
                        }
                        // 根据索引取数方式，没有该索引
                        return Tuple.create(fetchTypeEnum, null);
                    } else {
                        // 单方面权限
                        Long fasIndexId = deriveIndexEntry.getDynamicObject("derive_fasindex").getLong("id");
                        return Tuple.create(fetchTypeEnum, new FasIndex(fasIndexId));
                    }
                } else {
                    // 不从索引取值
                    return Tuple.create(fetchTypeEnum, null);
                }
            }
        }
        // Two nulls mean no derive row has the requested type. A matching row that does not fetch
        // from an index is told apart because its tuple still carries the fetch type.
        return Tuple.create(null, null);
    }
}
