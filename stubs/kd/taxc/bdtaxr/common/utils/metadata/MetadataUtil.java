// Stand-in for the shared tax library's metadata helper, second package (kd.taxc.bdtaxr): same as common.util.metadata.MetadataUtil.
package kd.taxc.bdtaxr.common.utils.metadata;

public class MetadataUtil extends kd.taxc.bdtaxr.common.util.metadata.MetadataUtil {
}
