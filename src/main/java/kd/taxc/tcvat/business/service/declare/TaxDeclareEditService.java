/*
 * Looks up a VAT taxpayer-info record (tcvat_nsrxx) for an organization and tax period, loading
 * only its id, billstatus and declarestatus. Both lookups require skssqq to equal the start date,
 * skssqz to fall on or before the end date, and taxlimit to equal the limit that DateUtils derives
 * from the two dates. queryNsrxx takes its tax-type filter from the caller, while queryZzsNsrxx
 * fixes it to the TCVAT templates.
 */
package kd.taxc.tcvat.business.service.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxDeclareEditService {

    @Deprecated
    public static String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期格式不正确,必须为%s。", "TaxDeclareEditService_0", "taxc-tcvat", new Object[0]);

        List<String> nameList = new ArrayList<>(4);
        // Each code is mapped to its display name through TaxConstant's map, and the names are
        // joined with 、 into the %s slot of the localized message.
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }
    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate,  QFilter taxTypeQfilter) {
        Date start = null;
        Date end = null;
        // A null date string stays null and is passed as null both to the filters and to
        // getTaxLimit.
        if (null != startdate) {
            start = DateUtils.stringToDate(startdate);
        }
        if (null != enddate) {
            end = DateUtils.stringToDate(enddate);
        }
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("skssqq", "=", start);
        QFilter q3 = new QFilter("skssqz", "<=", end);
        //纳税期限根据起止日期确定
        QFilter q5 = new QFilter("taxlimit", "=", DateUtils.getTaxLimit(start, end));
        return BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", "id,billstatus,declarestatus", new QFilter[]{q1, q2, q3, q5, taxTypeQfilter});
    }

    /**
     * 查询增值税纳税主体
     */
    public static DynamicObject queryZzsNsrxx(String orgId, Date start, Date end) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("skssqq", "=", start);
        QFilter q3 = new QFilter("skssqz", "<=", end);
        QFilter q4 = new QFilter("type", "in", TaxTypeEnum.TCVAT.getTemplates());
        QFilter q5 = new QFilter("taxlimit", "=", DateUtils.getTaxLimit(start, end));
        return BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", "id,billstatus,declarestatus" , new QFilter[]{q1, q2, q3, q4, q5});
    }
}
