/*
 * String codes for the tcvat module: one draft key and three fee codes, which are also grouped in
 * a list.
 */
package kd.taxc.tcvat.common.constant;

import java.util.Arrays;
import java.util.List;

public class TcvatConstant {
    /**
     * 附加税费分配
     */
    public static final String DRAFT_ZZSYBNSR_YBHZ_FJSFFP="draft_zzsybnsr_ybhz_fjsffp";
    /**
     * 城市维护建设税
     */
    public static final String  cswhjss="006";
    /**
     * 教育费附加
     */
    public static final String  jyffj="019";
    /**
     * 地方教育费附加
     */
    public static final String  dfjyfj="020";

    /**
     * A fixed-size Arrays.asList view, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> FJSF_TYPE_LIST = Arrays.asList(cswhjss, jyffj, dfjyfj);
}
