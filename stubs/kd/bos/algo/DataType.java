// Stand-in for the host platform's column data type of a data set (kd.bos).
package kd.bos.algo;

/**
 * Only four types here; the platform also offers IntegerType, BooleanType, DateType.
 */
public final class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType TimestampType = new DataType("Timestamp");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
