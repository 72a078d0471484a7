// Stand-in for the shared tax library's JSON helper, second package (kd.taxc.bdtaxr): same as common.util.json.JsonUtil.
package kd.taxc.bdtaxr.common.utils.json;

public class JsonUtil extends kd.taxc.bdtaxr.common.util.json.JsonUtil {
}
