package kd.taxc.tcvat.common.constant;

import java.util.Collections;
import java.util.List;

/**
 * 跨区域涉税事项报验单常量
 */
public interface CrossTaxConstant {

    /**
     * Base-data fields of the inspection form whose F7 gets both the before-select and the
     * after-select listener. Only the contract number needs both: after a contract is picked, the
     * amount still open on it is filled in. The tax org and prepay project fields register their
     * before-select listener separately.
     */
    List<String> pops = Collections.singletonList("contractno");
}
