/*
 * Loads one psa_dimension record by id and derives the dimension's source entity, name property
 * and value data type from it. Those derived fields then drive three things: turning raw key
 * values into the dimension's key type, deciding when a value counts as empty, and querying the
 * source entity for value id and name pairs. All state is filled once by the constructor through
 * init, so every other method assumes the record existed and init completed. Only database-type
 * dimensions ever query values; every other type gets an empty list. fieldNumbers and fieldNames
 * are never loaded here and are set only through their setters.
 */
package kd.fi.psa.assistant.common.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.enums.DimensionTypeEnum;
import kd.fi.psa.assistant.common.exception.DimValuesReachMaximumException;
import kd.fi.psa.assistant.common.helper.EntityHelper;

/**
 * 维度对象
 */
public class Dimension implements Serializable {
	private static final long serialVersionUID = -3444874584035848282L;

	/**
	 * Upper bound on rows any value query may return; doQueryPKValueNames clamps the requested
	 * maximum to it, so asking for 200000 becomes 100000 and the query fetches 100001 rows.
	 */
	public static final int MAX_DIM_VALUES = 100000;

	// dynamicobj
	private DynamicObject dimensionDy;
	private Long id;
	private String number;
	private String name;
	/**
	 * Set only for database-type dimensions and null otherwise; doQueryPKValueNames returns before
	 * using it for other types.
	 */
	private String nameProperty;
	private DimensionTypeEnum dimensionType;

	/**
	 * Null for non-database types; for database types it falls back to "bos_assistantdata_detail"
	 * when the record has no dimensionsource.
	 */
	private String srcEntityNum;
	// 维度值数据类型
	private DataType dataType;

	// 辅助资料ID
	private Long assistantSourceId;
	// 类型字段
	private String typeField;
	/**
	 * Used together with typeField by buildTypeQFilter; both must be present for the type filter
	 * to apply.
	 */
	private Long groupId;
	/**
	 * 引用的分析维度编号串
	 */
	private String fieldNumbers;
	/**
	 * 引用的分析维度名称串
	 */
	private String fieldNames;

	/**
	 * The record must exist (queryAssertExist), and init derives everything else from it.
	 */
	public Dimension(Long dimensionId) {
		DynamicObject dimensionDy = EntityHelper.queryAssertExist(dimensionId, "psa_dimension", "dimension");
		init(dimensionDy);
	}

	/**
	 * srcEntityNum has to be set before getDimDataType runs, because the DATABASE case reads the
	 * id column type of that entity.
	 */
	private void init(DynamicObject dimensionDy) {
		this.dimensionDy = dimensionDy;
		this.id = dimensionDy.getLong("id");
		this.number = dimensionDy.getString("number");
		this.name = dimensionDy.getString("name");
		this.dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
		if (dimensionType.isDataBaseType()) {
			DynamicObject dimensionSourceDy = dimensionDy.getDynamicObject("dimensionsource");
			this.srcEntityNum = dimensionSourceDy != null ? dimensionSourceDy.getString("number")
					: "bos_assistantdata_detail";
			if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
				this.assistantSourceId = dimensionDy.getLong("assistantsource_id");
			}
			// The cast requires the source entity to be a basedata type; its name property becomes
			// the name column for later value queries.
			BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(srcEntityNum);
			this.nameProperty = entityType.getNameProperty();
		}
		this.dataType = getDimDataType(dimensionType, srcEntityNum);
		this.typeField = dimensionDy.getString("typefield");
		long groupIdValue = dimensionDy.getLong("group_id");
		this.groupId = groupIdValue != 0L ? Long.valueOf(groupIdValue) : null;
	}

	/**
	 * 取得维度类别的维度值类别
	 * 
	 * @param dimensionType 维度类别
	 * @param entityNumber  维度实体编号
	 * @return
	 */
	private DataType getDimDataType(DimensionTypeEnum dimensionType, String entityNumber) {
		// An unresolved dimension type cannot be mapped to a value type, so it is rejected.
		if (dimensionType == null) {
			throw new KDBizException("dimType error");
		}
		switch (dimensionType) {
		case DATABASE: {
			// The value type follows the source entity's primary key column, so a DATABASE
			// dimension may have Long or String keys depending on the entity.
			return getFieldDataType(entityNumber, "id");
		}
		case ASSISTANTDATA:
		case PERIOD: {
			return DataType.LongType;
		}
		case OTHER:
		case DENUMS: {
			return DataType.StringType;
		}
		case DATE: {
			return DataType.DateType;
		}
		case UNDEFINED: {
			return DataType.NullType;
		}
		default:
			throw new KDBizException("dimType error");
		}
	}

	/**
	 * Builds row metadata for just the one field and reads its declared type.
	 */
	private DataType getFieldDataType(String entityNumber, String fieldNumber) {
		RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, fieldNumber);
		Field field = rowMeta.getField(fieldNumber);
		return field.getDataType();
	}

	/**
	 * build维度类别的过滤条件
	 * 
	 * @return
	 */
	public QFilter buildTypeQFilter() {
		// DATABASE and PERIOD filter on typeField only when both typeField and groupId are set;
		// ASSISTANTDATA always filters group by assistantSourceId; a null return means no type
		// restriction.
		if (this.dimensionType == DimensionTypeEnum.DATABASE
				|| this.dimensionType == DimensionTypeEnum.PERIOD) {
			if (StringUtils.isNotEmpty(typeField) && this.groupId != null) {
				return new QFilter(typeField, "=", groupId);
			} 
		} else if (this.dimensionType == DimensionTypeEnum.ASSISTANTDATA) {
			return new QFilter("group", "=",
					assistantSourceId);
		} 
		
		return null;
	}

	/**
	 * Converts element by element with parseDimPKValue, so null elements become the type default;
	 * a null array returns null.
	 */
	public Object[] parseDimPKValues(Object[] pkValues) {
		if (pkValues == null) {
			return null;
		}
		Object[] dimPKValues = new Object[pkValues.length];
		for (int i = 0; i < pkValues.length; i++) {
			dimPKValues[i] = parseDimPKValue(pkValues[i]);
		}
		return dimPKValues;
	}

	/**
	 * 把维度值转成维度值数据类型对应的PK值
	 */
	public Object parseDimPKValue(Object pkValue) {
		// Null becomes the type default: "" for String, 0L for Long, and null for Date.
		if (pkValue == null) {
			// 推荐取默认值
			return getDimDefaultPKValue();
		}

		// Non-Long input is parsed from its text, so Integer 5 becomes 5L and "12" becomes 12L;
		// non-numeric text throws NumberFormatException.
		if (dataType.equals(DataType.LongType)) {
			if (!(pkValue instanceof Long)) {
				return Long.parseLong(pkValue.toString());
			} else {
				return pkValue;
			}
		} else if (dataType.equals(DataType.StringType)) {
			return pkValue.toString();
		} else if (dataType.equals(DataType.DateType)) {
			// 里面可能传数据库里的LONG值/或日期
			if (pkValue instanceof Date) {
				// PkID存的是毫秒数
				return ((Date) pkValue).getTime();
			} else if (pkValue instanceof Long) {
				// Date keys are kept as epoch milliseconds: a Date is converted with getTime() and
				// a Long passes through unchanged.
				return pkValue;
			} else {
				// Any other input is parsed as milliseconds from its text, e.g. "86400000" becomes
				// 86400000L.
				return Long.parseLong(pkValue.toString());
			}
		} else {
			// Reached by UNDEFINED dimensions, whose type is NullType, and by any other unhandled
			// type.
			throw new KDBizException(String.format("dataType %s is not supported", dataType.getName()));
		}
	}

	/**
	 * 维度默认PK值，字符串为空串，长整型为0，其他类型为null
	 * 
	 * @return
	 */
	public Object getDimDefaultPKValue() {
		// These defaults match what isDimValueEmpty treats as empty: "" for String and 0 for Long.
		if (DataType.StringType == dataType) {
			return "";
		} else if (DataType.LongType == dataType) {
			return 0L;
		} else {
			return null;
		}
	}

	/**
	 * Empty means null, blank text, or "0" for Long dimensions only; a Date value of 0 is not
	 * considered empty.
	 */
	public boolean isDimValueEmpty(Object value) {
		if (value == null) {
			return true;
		}
		String valueStr = value.toString();
		if (StringUtils.isEmpty(valueStr)) {
			return true;
		}
		if (DataType.LongType == dataType && valueStr.equals("0")) {
			return true;
		}

		return false;
	}

	/**
	 * A null value becomes "" for String dimensions and "0" for every other type, including Date.
	 */
	public String dimValueToString(Object value) {
		if (value == null) {
			if (DataType.StringType == dataType) {
				return "";
			}
			return "0";
		}
		return value.toString();
	}

	/**
	 * 按PK值查询维度值及名称
	 * 
	 * @param pkValues
	 * @return
	 */
	public List<Object[]> queryPKValueNames(Object[] pkValues) {
		// Null or empty input returns an empty list without running a query.
		if (pkValues == null || pkValues.length == 0) {
			return new ArrayList<>(0);
		}

		// The limit equals the number of keys requested, so more than MAX_DIM_VALUES keys can
		// raise the maximum exception.
		return doQueryPKValueNames(new QFilter("id", "in", pkValues).toArray(),
				pkValues.length);
	}

	/**
	 * 查询全部维度值，maximum表示最大允许查询的维度值个数，维度值超出个数则报错
	 * 
	 * @param maximum
	 * @return
	 */
	public List<Object[]> queryAllPKValueNames(int maximum) {
		List<QFilter> qFilters = new ArrayList<>(2);

		// 启用的
		if (includeProperty("enable")) {
			// The enable filter is added only when the source entity actually has an enable
			// property; otherwise disabled rows are returned too.
			qFilters.add(new QFilter("enable", "=", "1"));
		}

		QFilter typeQFilter = this.buildTypeQFilter();
		if (typeQFilter != null) {
			qFilters.add(typeQFilter);
		}

		// With no filters collected, every row of the source entity is read, still capped by
		// maximum.
		return doQueryPKValueNames(qFilters.toArray(new QFilter[] {}), maximum);
	}

	/**
	 * 执行查询维度值
	 * 
	 * @param qFilters      过滤条件
	 * @param maximum       最大允许查询的维度值个数
	 * @return
	 */
	private List<Object[]> doQueryPKValueNames(QFilter[] qFilters, int maximum) {
		// 非基础资料类维度或maximum不大于0时不查询
		if (!dimensionType.isDataBaseType() || maximum <= 0) {
			// For example, queryAllPKValueNames(0) or any non-database dimension returns an empty
			// list without touching the database.
			return new ArrayList<>(0);
		}
		// 最多10w
		maximum = Math.min(maximum, MAX_DIM_VALUES);
		// 多查一行，超过最大值则报错
		DynamicObjectCollection dyCol = QueryServiceHelper.query(srcEntityNum,
				"id" + "," + nameProperty, qFilters, null, maximum + 1);
		// One extra row is fetched to detect overflow: with maximum 100 the query asks for 101
		// rows, and 101 returned rows throw while exactly 100 are returned.
		if (dyCol.size() > maximum) {
			throw new DimValuesReachMaximumException();
		}

		// Each row becomes a two-element array of the raw id and the name text.
		return dyCol.stream()
				.map(dy -> new Object[] { dy.get("id"), dy.getString(nameProperty) })
				.collect(Collectors.toList());
	}

	/**
	 * Matches property names exactly against the source entity metadata; non-database dimensions
	 * always answer false.
	 */
	public boolean includeProperty(String property) {
		if (dimensionType.isDataBaseType()) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(srcEntityNum);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			Optional<IDataEntityProperty> any = properties.stream().filter(p -> (property.equals(p.getName())))
					.findAny();
			return any.isPresent();
		} else {
			return false;
		}
	}

	public DynamicObject getDimensionDy() {
		return dimensionDy;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getNameProperty() {
		return nameProperty;
	}

	public DimensionTypeEnum getDimensionType() {
		return dimensionType;
	}

	public String getSrcEntityNum() {
		return srcEntityNum;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Long getAssistantSourceId() {
		return assistantSourceId;
	}

	public String getFieldNumbers() {
		return fieldNumbers;
	}

	public void setFieldNumbers(String fieldNumbers) {
		this.fieldNumbers = fieldNumbers;
	}

	public String getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
	}

}
