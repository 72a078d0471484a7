/*
 * Runs after the upgrade SQL step and appends permission items to a fixed set of forms through
 * PermissionServiceHelper.appendPermItemAuthUpgrade. It passes that method a list of five-element
 * rows. The helper's PermResult decides whether the returned UpgradeResult reports success. Any
 * exception is logged and rethrown as a KDBizException, so in that case no result is returned.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AppendPermItemUpgradeService extends PermUpgradeService implements IUpgradeService{

    /**
     * Shared by every run of the upgrade to record the start message and any failure with its
     * exception.
     */
    private static Log logger = LogFactory.getLog(AppendPermItemUpgradeService.class);
    // 重新计算
    private static String PERMITEM_RECALC = "2+/GRX+Q1+5U";
    private static String PERMITEM_TBJRMJ = "4BBD97MVOVO1";
    // 工作流
    private static String PERMITEM_WORK_FLOW = "0K6+MBJ9Z+KL";
    // 上传文件
    private static String PERMITEM_UPLOAD = "2NJ5SR4NUEJ=";
    // 预览文件
    private static String PERMITEM_PREVIEW = "2NJ5VA7D2ONF";
    // 重命名
    private static String PERMITEM_RENAME = "2NJ5W8AA040D";
    // 下载文件
    private static String PERMITEM_DOWNLOAD = "2NJ5XVVCMBCL";
    // 删除文件
    private static String PERMITEM_DELETE_FILE = "2NJ5YJOIS+MJ";
    // 修改文件
    private static String PERMITEM_MODIFY_FILE = "2NJ5ZK67OB2T";
    // 指定共享
    private static String PERMITEM_TCTB_SPECIFIEDSHARING="3BQD6N6C8P=I";
    /**
     * Each of the 40 rows repeats the form id in its first and third positions. All rows share the
     * same second value and end with null, and the fourth element is the permission item. Several
     * rule-config forms list the same literal item ids. Only sbx, prepay and tz get the sharing
     * item.
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][] { 

            {"tcvat_fdc_xsqr_tz", "47150e89000000ac", "tcvat_fdc_xsqr_tz", PERMITEM_RECALC, null}, 
            {"tdm_develop_land_info", "47150e89000000ac", "tdm_develop_land_info", PERMITEM_TBJRMJ, null},
            {"tcvat_fdc_djdjxx_tz", "47150e89000000ac", "tcvat_fdc_djdjxx_tz", PERMITEM_RECALC, null}, 
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_WORK_FLOW, null},
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_UPLOAD, null}, 
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_PREVIEW, null}, 
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_RENAME, null},
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_DOWNLOAD, null},
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_DELETE_FILE, null},
            {"tcvat_jzjt_filing", "47150e89000000ac", "tcvat_jzjt_filing", PERMITEM_MODIFY_FILE, null},
            // 规则配置
            {"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "47160c2b000000ac", null},
            {"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "4730fc5d000000ac", null},
            {"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", PERMITEM_TCTB_SPECIFIEDSHARING, null},
            {"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "47156aff000000ac", null},
            {"tcvat_sbx_rule_config", "47150e89000000ac", "tcvat_sbx_rule_config", "4715a0df000000ac", null},
            {"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "47160c2b000000ac", null},
            {"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "4730fc5d000000ac", null},
            {"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", PERMITEM_TCTB_SPECIFIEDSHARING, null},
            {"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "47156aff000000ac", null},
            {"tcvat_prepay_rule_config", "47150e89000000ac", "tcvat_prepay_rule_config", "4715a0df000000ac", null},
            {"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "47160c2b000000ac", null},
            {"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "4730fc5d000000ac", null},
            {"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", PERMITEM_TCTB_SPECIFIEDSHARING, null},
            {"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "47156aff000000ac", null},
            {"tcvat_tz_rule_config", "47150e89000000ac", "tcvat_tz_rule_config", "4715a0df000000ac", null},
            {"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "47160c2b000000ac", null},
            {"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "4730fc5d000000ac", null},
            {"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "47156aff000000ac", null},
            {"tcvat_ncp_rule_config", "47150e89000000ac", "tcvat_ncp_rule_config", "4715a0df000000ac", null},
            {"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "47160c2b000000ac", null},
            {"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "4730fc5d000000ac", null},
            {"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "47156aff000000ac", null},
            {"tcvat_ldts_rule_config", "47150e89000000ac", "tcvat_ldts_rule_config", "4715a0df000000ac", null},
            {"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "47160c2b000000ac", null},
            {"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "4730fc5d000000ac", null},
            {"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "47156aff000000ac", null},
            {"tcvat_incomep_rule_config", "47150e89000000ac", "tcvat_incomep_rule_config", "4715a0df000000ac", null},
            {"tcvat_in_accinv_comp", "47150e89000000ac", "tcvat_in_accinv_comp", "4730fc9f000004ae", null},
            {"tcvat_acc_inv_comp", "47150e89000000ac", "tcvat_acc_inv_comp", "4730fc9f000004ae", null},
            {"tdm_tsqt_reduct", "47150e89000000ac", "tdm_tsqt_reduct", "4730fc9f000004ae", null}



            });
    /**
     * ver, iteration, dbKey and sqlFileName are not read, so the same rows are applied whichever
     * SQL file triggered the call.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before the try block, so it stays the same on success and failure.
        result.setEl("warning");
        try {
            // Records the start message in the result log before the permission call, for the
            // upgrade report.
            result.setLog(ResManager.loadKDString("追加“业务角色”的“分配”权限项-升级程序升级开始。","AppendRulePermItemUpgradeService_0", "taxc-tcvat", new Object[0]));
            logger.info(ResManager.loadKDString("权限治理增值税权限升级。","AppendRulePermItemUpgradeService_3", "taxc-tcvat", new Object[0]));
            // Collects progress text from the helper. On failure this text becomes the error info.
            StringBuilder pProcessInfo = new StringBuilder();
            // The whole row list goes to the helper in a single call. The outcome is judged only
            // by its isOk flag.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                // A failed PermResult is reported through the result instead of an exception, so
                // the upgrade receives the helper's process text.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Written on both the success and failure paths once the helper returns.
            result.setLog(ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行完毕。","AppendRulePermItemUpgradeService_1", "taxc-tcvat", new Object[0]));
        } catch (Exception e) {
            // The raw exception message goes into the result before the exception is rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行异常。", "AppendRulePermItemUpgradeService_2", "taxc-tcvat", new Object[0]);
            // Logs the localized message together with the full exception before the thrown
            // exception replaces the result.
            logger.error(errorInfo,e);
            // The rethrown message joins the localized text with printMyStatckTrace output from
            // the parent class, so the caller sees the trace inline.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        // Reached only when no exception occurred. Success depends solely on the helper's isOk.
        return result;
    }

}
