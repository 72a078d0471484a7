/*
 * Validates agricultural-product price standard records and looks them up, with every read going
 * through NcpkcStandardDao. checkSave runs its checks in a fixed order: first the date range, then
 * the first-level tax office, then an overlap query against other records with the same org, tax
 * office, method, product and agricultural product. It returns the first error message it finds,
 * or null. The two query methods find the standard in force for an org and a product (by cpmc or
 * by hyncpmc) at a given moment, and the exists methods pass filter lists straight to the DAO.
 */
package kd.taxc.tcvat.business.service.ncp;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorgan.TaxcOrganDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.ncp.NcpkcStandardDao;
import kd.taxc.tcvat.common.dto.ncp.NcpkcStandardDto;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 农产品价格信息service
 */
public class NcpkcStandardService {

    /**
     * One DAO per service instance; every query in this class goes through it.
     */
    private NcpkcStandardDao ncpkcStandardDao = new NcpkcStandardDao();

    public String checkSave(NcpkcStandardDto dto) {
        Long orgId = dto.getOrgId();
        Long taxofficeId = dto.getTaxoffice();
        String ncphdkcff = dto.getNcphdkcff();
        Long cpmcId = dto.getCpmc();
        Long hyncpmcId = dto.getHyncpmc();
        Long unitId = dto.getUnit();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Long pkValue = dto.getPkValue();

        // When any key field is missing, checkSave returns no error and skips every check. endDate
        // and pkValue are not part of this test, so an open end date or a missing primary key
        // still goes on to validation.
        if(ObjectUtils.anyNull(orgId, taxofficeId, ncphdkcff, cpmcId, hyncpmcId, unitId, startDate)){
            return null;
        }
        String errMsg = null;
        //校验有效期截止 < 有效期开始
        errMsg = checkDate(startDate, endDate);
        if(StringUtils.isNotBlank(errMsg)){
            return errMsg;
        }
        //校验主税务机关是否是一级税务机关
        errMsg = checkTaxOfficeIsLevelOne(taxofficeId);
        if(StringUtils.isNotBlank(errMsg)){
            return errMsg;
        }
        //查询某个组织在一定条件下是否有重复的日期
        QFilter orgFilter = new QFilter("useorg", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter ncphdkcffFilter = new QFilter("ncphdkcff", "=", ncphdkcff);
        QFilter cpmcFilter = new QFilter("cpmc", "=", cpmcId);
        QFilter hyncpmcFilter = new QFilter("hyncpmc", "=", hyncpmcId);
        // Excludes the record being edited, so it is not compared with itself.
        QFilter idFilter = new QFilter("id", "!=", pkValue);
        // Only matching records whose period overlaps the new one are searched, and the overlap
        // check runs against the one fetched.
        QFilter overlapFilter = new QFilter("enddate", "is null", null).or("enddate", ">=", startDate);
        // Without an end date the new period is open-ended, so only the existing record's end date
        // matters. For example, a new start of day 5 and an existing period of day 1–10 match
        // because 10 >= 5.
        if(endDate != null){
            overlapFilter = new QFilter("startdate", "<=", endDate).and(overlapFilter);
        }
        DynamicObject object = ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, taxofficeFilter, ncphdkcffFilter, cpmcFilter, hyncpmcFilter, idFilter, overlapFilter});
        if(object != null){
            Date enddate = object.getDate("enddate");
            Date startdate = object.getDate("startdate");
            if(!DateUtils.checkTimeRepeat(startdate, enddate, startDate, endDate)){
                // The clashing record's number is passed to String.format along with the localized
                // message.
                return String.format(ResManager.loadKDString("“编码”已存在。", "NcpkcStandardService_0", "taxc-tcvat", new Object[0]), object.getString("number"));
            }
        }
        return null;
    }


    public String checkDate(Date startDate, Date endDate) {
        // Equal start and end dates pass, and a missing date on either side is never an error
        // here.
        if(endDate != null && startDate != null){
            if (endDate.before(startDate)) {
                return ResManager.loadKDString("有效期截止日期早于有效期开始日期，请修改。", "NcpkcStandardService_2", "taxc-tcvat", new Object[0]);
            }
        }
        return null;
    }





    public String checkTaxOfficeIsLevelOne(Long taxOfficeId){
        TaxResult<List<Long>> listTaxResult = TaxcOrganDataServiceHelper.queryFirstLevelTaxcOrganIds();
        List<Long> data = listTaxResult.getData();
        // If the first-level list comes back null, any tax office passes.
        if(data != null && !data.contains(taxOfficeId)){
            return ResManager.loadKDString("税务机关维护错误，请维护一级税务机关。", "NcpkcStandardService_3", "taxc-tcvat", new Object[0]);
        }
        return null;
    }

    public boolean existsProductName(List<QFilter> qFilterList) {
        return ncpkcStandardDao.existsProductName(qFilterList.toArray(new QFilter[0]));
    }

    public boolean existsHyncpName(List<QFilter> qFilterList){
        return ncpkcStandardDao.existsHyncpName(qFilterList.toArray(new QFilter[0]));
    }

    //根据商品名称和时间查询农产品价格标准
    public DynamicObject queryNcpkcStandardDataByCpmcIdAndDate(Long orgId, Long cpmcId, Date now){
        if(cpmcId == null){
            return null;
        }
        QFilter orgFilter = new QFilter("useorg", "=", orgId);
        // The start date is compared with the full timestamp now, while the end date is compared
        // with DateUtils.trunc(now). If several records match, the DAO's single-record query
        // decides which one comes back. orgId is not null-checked.
        QFilter dateFilter = new QFilter("startdate", "<=", now).and(new QFilter("enddate", "is null", null).or("enddate", ">=", DateUtils.trunc(now)));
        QFilter cpmcFilter = new QFilter("cpmc", "=", cpmcId);
        return ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, cpmcFilter, dateFilter});
    }

    //根据农业产品名称和时间查询农产品价格标准
    public DynamicObject queryNcpkcStandardDataByNyncpIdAndDate(Long orgId, Long hyncpId, Date now){
        // Same lookup as the cpmc variant but keyed on hyncpmc; a null id returns null without
        // running a query.
        if(hyncpId == null){
            return null;
        }
        QFilter orgFilter = new QFilter("useorg", "=", orgId);
        QFilter dateFilter = new QFilter("startdate", "<=", now).and(new QFilter("enddate", "is null", null).or("enddate", ">=", DateUtils.trunc(now)));
        QFilter cpmcFilter = new QFilter("hyncpmc", "=", hyncpId);
        return ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, cpmcFilter, dateFilter});
    }
}
