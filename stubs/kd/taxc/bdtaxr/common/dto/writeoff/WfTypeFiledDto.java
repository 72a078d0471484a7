// Stand-in for the shared tax library's write-off type field (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto.writeoff;

public class WfTypeFiledDto implements java.io.Serializable {
    private String wffieldkey;
    private String wffieldtype;
    private String expression;

    public String getWffieldkey() {
        return wffieldkey;
    }

    public void setWffieldkey(String wffieldkey) {
        this.wffieldkey = wffieldkey;
    }

    public String getWffieldtype() {
        return wffieldtype;
    }

    public void setWffieldtype(String wffieldtype) {
        this.wffieldtype = wffieldtype;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
