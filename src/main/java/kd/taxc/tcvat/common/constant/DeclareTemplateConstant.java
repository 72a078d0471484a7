/*
 * Gathers the primary keys of ten VAT declaration templates into one public set, FROMIMPORT. Each
 * key sits in its own private static field, so other code reads them only through that set.
 */
package kd.taxc.tcvat.common.constant;

import java.util.Set;

import org.apache.commons.compress.utils.Sets;

/**
 * 增值税申报表模板主键
 **/
public class DeclareTemplateConstant {
    // A表模板
    private static Long VAT202206_A = 1389922186361365504L;
    // 湖南模板
    private static Long VAT202206_HUNAN = 1447826235349590016L;
    //HNGX模板
    private static Long VAT202206_HNGX = 1636309081566231552L;
    //202502模板
    private static Long VAT202502 = 2152389635446246400L;
    //202206模板
    private static Long VAT202206 = 1388990221600714752L;
    // 202602模板
    private static Long VAT202602 = 2398707236982497280L;
    //202601 湖南模板
    private static Long VAT202601_HUNAN = 2398781979605729280L;
    //202601模板
    private static Long VAT202601 = 2398773195961401344L;
    //浙江模板
    private static Long VAT202206_ZJ = 1427515946653870080L;
    //浙江模板 (202601版)
    private static Long VAT202601_ZJ = 2398782498415968256L;

    /**
     * The set is built from varargs into a HashSet, so it holds ten distinct Long keys. A
     * membership check uses Long.equals, so a primitive long argument is autoboxed before the
     * test.
     */
    public static Set<Long> FROMIMPORT=Sets.newHashSet(VAT202206_A, VAT202206_HUNAN,VAT202206_HNGX,VAT202502,VAT202206,VAT202602,VAT202601_HUNAN,VAT202601,VAT202206_ZJ,VAT202601_ZJ);


}
