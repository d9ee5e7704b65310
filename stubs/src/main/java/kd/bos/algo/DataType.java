// Stands in for the platform's DataType: the value types of data set fields (constants compared by identity).
package kd.bos.algo;

public class DataType {

    public static final DataType LongType = new DataType("LongType");
    public static final DataType StringType = new DataType("StringType");
    public static final DataType DateType = new DataType("DateType");
    public static final DataType NullType = new DataType("NullType");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
