/*
 * Copies approved VAT refund application declarations into the tax refund info table, at most
 * once. The method first checks that all three tables exist and that no refund-info row of type
 * tcvat_taxrefund is present. It then reads each matching declaration with its refund amounts,
 * turns each row into insert values through dealParams, and batch inserts them all. Tax office
 * lookups go through getTaxoffice, which caches them per org in taxoffices for the run. Any
 * exception turns the default success result into a failure.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

public class TaxRefundApplyUpgradeService extends AbstractUpgradeFormPlugin {

    private Log LOGGER = LogFactory.getLog(TaxRefundApplyUpgradeService.class);

    private String TAXC = "taxc";

    private JzjtService jzjtService = new JzjtService();

    /**
     * Org id to tax office id cache, filled by getTaxoffice and replaced with an empty map at the
     * start of each migration run.
     */
    private Map<Long, Long> taxoffices = new HashMap<>();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：留抵退税退税申请表历史数据升级处理成功！","TaxRefundApplyUpgradeService_0","taxc-tcvat", new Object[0]));
        try {
            LOGGER.info("开始执行增值税：留抵退税退税申请表历史数据升级===>>>>>>");
            // If any one of the three tables is missing, the method returns the default success
            // result without doing anything.
            if (!DB.exitsTable(DBRoute.of(TAXC), "t_tpo_tax_refund_info")
                    || !DB.exitsTable(DBRoute.of(TAXC), "t_tcvat_refund_apply")
                    || !DB.exitsTable(DBRoute.of(TAXC), "t_tpo_declare_main_tsd")) {
                return result;
            }
            // Guards against migrating twice: the body runs only while no refund-info row with
            // declare type tcvat_taxrefund exists, so a rerun after a successful insert skips it.
            if (isRefundUpdated()) {
                LOGGER.info("存在需要升级的留抵退税退税申请表历史数据===>>>>>>");
                // Matches declarations to refund applications on the shared fid and keeps only
                // template tcvat_taxrefund, tax type '0', bill status 'C' and stage ysq or yts.
                // Each joined row becomes one insert.
                String query = "select d.fskssqq,d.fskssqz,d.forgid,d.fbillno,a.fbqsqthdclldse,a.fbqsqthdzlldse,a.fbljd from t_tpo_declare_main_tsd d inner join t_tcvat_refund_apply a on d.fid = a.fid where ftemplatetype = 'tcvat_taxrefund' and ftaxtype = '0' and fbillstatus = 'C' and a.fbljd in ('ysq','yts');";
                DataSet dataSet = DBUtils.queryDataSet("TaxRefundApplyUpgradeService", query, null);
                List<Object[]> insertParams = new ArrayList<>(32);
                taxoffices = new HashMap<>();
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Object[] objects = dealParams(next);
                    insertParams.add(objects);
                }
                dataSet.close();
                LOGGER.info("存在需要升级的留抵退税退税申请表历史数据个数为" + insertParams.size());
                String insert = "INSERT INTO t_tpo_tax_refund_info (fid,forgid,fbillno,fbillstatus,fmodifytime,fcreatetime,fstartdate,fenddate,ftaxcategory,fcurrency,ftaxoffice,frefundableamount,factualrefundamount,fdeclaretype,fdeclarenum,fdatasource,ftaxrefundstatus,fisvoucher) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ";
                // An empty list skips the batch call and counts as zero. Otherwise the count is
                // the length of the array executeBatch returns, one entry per parameter row.
                int insertNum = CollectionUtils.isNotEmpty(insertParams) ? DBUtils.executeBatch(insert, insertParams).length : 0;
                LOGGER.info("成功升级的留抵退税退税申请表历史数据个数为" + insertNum);
            }
        } catch (Exception e) {
            // The log text is replaced and the result is marked as failed.
            result.setSuccess(false);
            result.setLog(ResManager.loadKDString("留抵退税的“退税申请表”历史数据升级失败。","TaxRefundApplyUpgradeService_1","taxc-tcvat", new Object[0]));
            LOGGER.error("TaxRefundApplyUpgradeService FAILURE", e);
        }
        return result;
    }

    /**
     * Builds the 18 insert values in the same order as the column list of the INSERT, so the two
     * must change together. The refundable amount is the sum of the two application amounts at
     * scale 10, using rounding mode 4, which is HALF_UP. For example, 100.5 + 20.25 gives
     * 120.7500000000. Only stage yts copies that sum into the actual refund amount and sets refund
     * status "1". Stage ysq keeps zero and status "0". A null amount column throws in add, which
     * the caller's catch reports as a failed upgrade.
     */
    private Object[] dealParams(Row next) {
        boolean isYts = "yts".equals(next.getString("fbljd"));
        BigDecimal actualrefundamount = BigDecimal.ZERO;
        BigDecimal fbqsqthdclldse = next.getBigDecimal("fbqsqthdclldse");
        BigDecimal fbqsqthdzlldse = next.getBigDecimal("fbqsqthdzlldse");
        BigDecimal refundableamount = fbqsqthdclldse.add(fbqsqthdzlldse).setScale(10, 4);
        if (isYts) {
            actualrefundamount = refundableamount;
        }

        // Each row gets a freshly generated bill number keyed by its org id. The declaration's own
        // bill number is kept separately as fdeclarenum.
        String fbillno = DeclareServiceHelper.generateSBBNo("tpo_tax_refund_info", String.valueOf(next.getLong("forgid")));
        String fbillstatus = "C";
        Date fmodifytime = new Date();
        Date fcreatetime = new Date();
        Date fstartdate = next.getDate("fskssqq");
        Date fenddate = next.getDate("fskssqz");
        Long ftaxcategory = 1L;
        Long fcurrency = 1L;
        Long ftaxoffice = getTaxoffice(next.getLong("forgid"));
        BigDecimal frefundableamount = refundableamount;
        BigDecimal factualrefundamount = actualrefundamount;
        String fdeclaretype = "tcvat_taxrefund";
        String fdeclarenum = next.getString("fbillno");
        String fdatasource = "0";
        String ftaxrefundstatus = isYts ? "1" : "0";
        String fisvoucher = "0";
        // Each row gets a new primary key from the id generator, so a run inserts new rows and
        // never updates existing ones.
        Long fid = DBUtils.getLongId("t_tpo_tax_refund_info");
        Long forgid = next.getLong("forgid");
        return new Object[]{fid, forgid, fbillno, fbillstatus, fmodifytime, fcreatetime, fstartdate, fenddate, ftaxcategory, fcurrency, ftaxoffice, frefundableamount, factualrefundamount,
                fdeclaretype, fdeclarenum, fdatasource, ftaxrefundstatus, fisvoucher };
    }

    private Long getTaxoffice(Long orgid) {
        // A null result from the service is stored but still fails the isNull check, so that org
        // is queried again on its next row.
        Long taxoffice = taxoffices.get(orgid);
        if (Objects.isNull(taxoffice)) {
            taxoffice = jzjtService.getTaxoffice(orgid);
            taxoffices.put(orgid, taxoffice);
        }
        return taxoffice;
    }

    /**
     * Returns true when the query finds no refund-info row of type tcvat_taxrefund, meaning the
     * migration has not run yet.
     */
    private boolean isRefundUpdated() {
        String isExists = "select fid from t_tpo_tax_refund_info where fdeclaretype = 'tcvat_taxrefund';";
        return CollectionUtils.isEmpty(DBUtils.query(isExists));
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
