/*
 * Describes one column of a detail table: its type (one of the dimension or measure constants),
 * number and name, and whether it is an id column.
 */
package kd.fi.psa.assistant.common.pojo;

/**
 * 明细列对象，用于表示列相关信息
 */
public class IndexDetailColumn {
	public static final String TYPE_DIMENSION = "dimension";
	public static final String TYPE_MEASURE = "measure";

	private String columnType;
	private String number;
	private String name;
	private boolean idColumn;

	/**
	 * This constructor leaves idColumn false; use the four-argument form to mark an id column.
	 */
	public IndexDetailColumn(String columnType, String number, String name) {
		this.columnType = columnType;
		this.number = number;
		this.name = name;
	}

	/**
	 * The type is not checked against TYPE_DIMENSION or TYPE_MEASURE, so any string is accepted.
	 */
	public IndexDetailColumn(String columnType, String number, String name, boolean idColumn) {
		this.columnType = columnType;
		this.number = number;
		this.name = name;
		this.idColumn = idColumn;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIdColumn() {
		return idColumn;
	}

	public void setIdColumn(boolean idColumn) {
		this.idColumn = idColumn;
	}

}
