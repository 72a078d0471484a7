/*
 * Handles the prepay application list. It renders the start date column as a start~end period
 * range, opens the prepay declaration home page after a successful prepaydeclare operation, and
 * turns the declaration number and cross-region report number columns into links to their
 * documents. afterDoOperation checks the first selected application through isDeclareRepeat and
 * stops with a notice if a declaration number is already recorded. billListHyperLinkClick cancels
 * the default link handling for both columns, looks the target up by its number and shows an error
 * when it is absent; declaration links are routed through showDeclarePageByTaxType, which chooses
 * the form and caption.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PrepayApplicationListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        if ("startdate".equals(columnDesc.getKey())) {
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String skssqq = DateUtils.format(data.getDate("startdate"), dataFormat);
            String skssqz = DateUtils.format(data.getDate("enddate"), dataFormat);
            e.setFormatValue(skssqq + "~" + skssqz);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billlist = (BillList) this.getControl("billlistap");
        // Only the first selected row is used, so a successful prepaydeclare relies on at least
        // one row being selected.
        ListSelectedRowCollection list = billlist.getSelectedRows();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //日常预缴申报跳转至预缴申报表单
        if ("prepaydeclare".equals(operateKey)) {
            // A failed operation opens nothing.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                //如果已生成预缴申报表，弹出提示，请勿重复生成
                String pk = list.get(0).getPrimaryKeyValue().toString();
                DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(pk, "tcvat_prepay_application");
                boolean isRepeat = isDeclareRepeat(perpayApplication);
                if(isRepeat) {
                    return;
                }

                // The declaration home opens in a new main tab, read-only, with source
                // "application" and applyid pointing back to this application. projectid is an
                // empty string when the application has no prepay project, and the period is
                // passed as Date values.
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("tcvat_prepay_declare_home");
                parameter.setCustomParam("source", "application");
                parameter.setCustomParam("orgid", perpayApplication.getDynamicObject("org").getString("id"));
                parameter.setCustomParam("projectid", null == perpayApplication.getDynamicObject("prepayproject") ? "" : perpayApplication.getDynamicObject("prepayproject").getString("id"));
                parameter.setCustomParam("readonly", Boolean.TRUE);
                parameter.setCustomParam("skssqq", perpayApplication.getDate("startdate"));
                parameter.setCustomParam("skssqz", perpayApplication.getDate("enddate"));
                parameter.setCustomParam("applyid", pk);
                parameter.setCustomParam("selected_taxorgid", perpayApplication.getDynamicObject("taxorg").getString("id"));
                getView().showForm(parameter);
            }
        }
    }

    /**
     * Returns false when no declaration number is stored, which lets the caller open the
     * declaration page. Otherwise it shows a confirm dialog quoting the existing number, with a
     * single button mapped to the Cancel result and labelled from resources, and returns true so
     * the caller stops.
     */
    private boolean isDeclareRepeat(DynamicObject perpayApplication) {
        String declareNumber = perpayApplication.getString("declarenumber");
        if(StringUtils.isEmpty(declareNumber)){
            return false;
        }

        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("确定","PrepayApplicationListPlugin_1","taxc-tcvat", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.None;
        String msg = String.format(ResManager.loadKDString("此预缴申请单已生成了预缴申报表“%s”，请勿重复生成。","PrepayApplicationListPlugin_4","taxc-tcvat", new Object[0]), declareNumber);
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener(), btnNameMaps);
        return true;
    }

    /**
     * For declarenumber and crossnumber, the platform's default link action is cancelled, and the
     * target is resolved from the application row loaded by its primary key.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("declarenumber".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            DynamicObject application = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_prepay_application");
            //如果申报表未生成，点击申报表链接给出提示：申报表未生成或已被删除，请重新生成
            String declarenumber = application.getString("declarenumber");

            //查询申报表
            DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "id",new
                    QFilter[] {new QFilter("declareserialno", "=",declarenumber)});
            // A stored number with no matching declaration bill gets an error notification and no
            // navigation.
            if(dyo == null){
                this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成。","PrepayApplicationListPlugin_0","taxc-tcvat", new Object[0]));
                return;
            }
            // The full bill is loaded so that the org references, project and period can be read
            // into the parameters; here the dates are passed as yyyy-MM-dd strings, unlike the
            // Date values sent from afterDoOperation.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dyo.get("id"), "tcvat_prepay_declare_bill");
            // type is fixed to zzsyjskb and dataType to "1", so showDeclarePageByTaxType picks
            // between the two prepay declare forms purely on declarestatus and never applies its
            // dataType "2" override.
            String type = "zzsyjskb";
            FormShowParameter param = new FormShowParameter();
            //查询预缴申报表单信息
            Map<String, Object> customParams = new HashMap<>(4);

            customParams.put("datasource", "hyperlink");
            customParams.put("orgid", object.getDynamicObject("accountorg").getString("id"));
            customParams.put("taxorg", object.getDynamicObject("org").getString("id"));
            customParams.put("sblx", "2");
            customParams.put("orgname", object.getDynamicObject("accountorg").getString("name"));
            customParams.put("declareserialno", object.getString("declareserialno"));
            customParams.put("projectid", null == object.getDynamicObject("prepayproject") ? "" : object.getDynamicObject("prepayproject").getString("id"));
            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            customParams.put("templatetype", type);
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put("skssqq", startDate);
            customParams.put("skssqz",DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("readonly", Boolean.TRUE);
            customParams.put("applyid", String.valueOf(currentSelectedRowInfo.getPrimaryKeyValue()));
            String declarestatus = object.getString("declarestatus");
            String dataType = "1";
            // The page is opened only when both OrgCheckUtil.orgAuth and
            // LicenseCheckServiceHelper.check return false; otherwise the click stays cancelled
            // and nothing opens.
            if ((!OrgCheckUtil.orgAuth(object.getDynamicObject("accountorg"), getView(), true) && !LicenseCheckServiceHelper.check(object.getDynamicObject("org").getString("id"), getView(), "tcvat"))) {
                this.showDeclarePageByTaxType(StringUtils.trimToEmpty(type), param, customParams, declarestatus, dataType);
            }else{
                args.setCancel(true);
                return;
            }
        }

        // The cross-region tax report is found by matching its checkno to the application's
        // crossnumber; when found, it opens as a bill in a new main tab by its id.
        if("crossnumber".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            DynamicObject application = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_prepay_application");
            //如果跨区域涉税事项报告表未生成，点击跨区域涉税事项报告表链接给出提示
            String checkno = application.getString("crossnumber");

            //查询跨区域涉税事项报告表
            DynamicObject reportObj = QueryServiceHelper.queryOne("tcvat_cross_tax_report", "id",new QFilter[] {new QFilter("checkno", "=", checkno)});
            if(reportObj == null){
                this.getView().showErrorNotification(ResManager.loadKDString("跨区域涉税事项报告未生成或已被删除, 请重新生成。","PrepayApplicationListPlugin_3","taxc-tcvat", new Object[0]));
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("tcvat_cross_tax_report");
            parameter.setPkId(reportObj.getLong("id"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }

    }

    /**
     * Types starting with zzs choose tcvat_prepay_declare_show for a "declared" status and
     * tcvat_prepay_declare_home otherwise. Other types use the bdtaxr declare forms, with a
     * caption built from the type's name in TemplateTypeConstant plus a status text. The
     * parameters are attached last, so entries added in either branch reach the opened page.
     */
    private void showDeclarePageByTaxType(String type, FormShowParameter param, Map<String, Object> customParams, String declarestatus, String dataType) {
        if (type.startsWith("zzs")) {
            if (StringUtils.equals("declared", declarestatus)) {
                param.setFormId("tcvat_prepay_declare_show");
            } else {
                param.setFormId("tcvat_prepay_declare_home");
            }
        } else {
            if (StringUtils.equals("declared", declarestatus)) {
                param.setCaption(((String)TemplateTypeConstant.getNsrtypemap().get(type)) + DeclareConstant.getDeclaredDatdCn());
                param.setFormId("bdtaxr_declare_old");
            } else {
                param.setFormId("bdtaxr_declare_edit");
                param.setCaption(((String)TemplateTypeConstant.getNsrtypemap().get(type)) + DeclareConstant.getTaxDeclareCn());
                customParams.put("type", type);
            }
        }
        // This override runs after the branch above, so it replaces whichever undeclared form was
        // chosen, including a zzs one, and sets refresh and license to false.
        if (StringUtils.equals("2", dataType) && !StringUtils.equals("declared", declarestatus) && !StringUtils.equals("qysdsnb", type)) {
            customParams.put("type", type);
            param.setFormId("bdtaxr_declare_edit");
            customParams.put("refresh", Boolean.FALSE);
            customParams.put("license", Boolean.FALSE);
            param.setCaption(((String)TemplateTypeConstant.getNsrtypemap().get(type)) + DeclareConstant.getDeclaredEditingCn());
        }

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }
}
