// Stand-in for the host platform's data set column (kd.bos).
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
