/*
 * Loads and edits the VAT tax-split sheet for one organisation and tax period, both taken from the
 * form's custom parameters. afterCreateNewData finds the organisation's effective VAT tax group,
 * then fills the header totals, the detail grid entryentity and the allocation grid assentryentity
 * from stored tables, and sets which columns are visible and editable from the group's settings
 * and the grandparent view's edit flag. The stored tables switch to their _jt variants whenever
 * draftpurpose is not nssb. propertyChanged first checks that the detail grid still adds up to the
 * header totals. It then either writes an allocation edit straight back to its stored record or
 * passes a detail column to the summary calculation service and notifies the parent view, and
 * either way it refreshes this view.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.zlb.JtYbhzZlbCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.common.util.CommonFacility;

import org.apache.commons.collections4.MapUtils;

public class YbTaxDivisionFormPlugin extends AbstractListPlugin {

    /**
     * Ratio columns of the allocation grid; each maps to its amount column by replacing fpbl with
     * fpse, e.g. jzjtfpbl to jzjtfpse, which propertyChanged relies on.
     */
    private static final Set<String> blColumn = Sets.newHashSet("fpbl","jzjtfpbl","ysfwfpbl","ysfwjzjtfpbl");

    /**
     * Amount columns of the allocation grid; an edit in this set or in blColumn is saved to the
     * stored allocation record rather than going through the summary calculation.
     */
    private static final Set<String> seColumn = Sets.newHashSet("fpse","jzjtfpse","ysfwfpse","ysfwjzjtfpse");

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        QFilter statusFilter = new QFilter("status","=","2");
        QFilter orgidFilter = new QFilter("orgrow.orgid","=", Long.valueOf(orgid));
        QFilter typeFilter = new QFilter("taxtype","=","zzs");
        // The group must already be effective at the period start and must not lapse before the
        // period end; a null invaliddate counts as open-ended.
        QFilter startFilter = new QFilter("effectdate","<=",skssqq);
        QFilter endFilter = (new QFilter("invaliddate","is null",null)).or(new QFilter("invaliddate",">=",skssqz));
        // 查询税组
        DynamicObject orgGroup = QueryServiceHelper.queryOne("tctb_org_group_latest",
                "fpxssrfw,ybtsehffs,ybtsejsfs,zfjgsefpfs",
                new QFilter[]{statusFilter, orgidFilter, typeFilter,startFilter,endFilter});
        // Without an effective VAT tax group the form is left with no totals and no rows.
        if (null == orgGroup) {
            return;
        }

        QFilter orgFilter = new QFilter("org","=", Long.parseLong(orgid));
        QFilter SkssqFilter = (new QFilter("startdate","=",skssqq)).and(new QFilter("enddate","=",skssqz));
        // draftpurpose nssb, which is also the default when it is absent, reads the regular
        // tables; any other value reads the _jt tables, and the same switch applies to the detail
        // and allocation tables below.
        String ZLB_HJB_NAME = "nssb".equals(draftpurpose) ? "tcvat_ybhz_zlb_hjb" : "tcvat_ybhz_zlb_hjb_jt";
        // 查询合计
        DynamicObject hjObject = QueryServiceHelper.queryOne(ZLB_HJB_NAME,
                "id,fpxssrhj,ybtsehj,jxsjdksehj,jzsehj,yjsjhj,ybhwjlwsehj,ybhwjlwsehjjzjt,ysfwsehj,ysfwsehjjzjt,org,startdate,enddate",
                new QFilter[]{orgFilter, SkssqFilter});
        // Header totals stay unset when no stored total exists for the period.
        if(null != hjObject){
            model.setValue("fpxssrhj",hjObject.getBigDecimal("fpxssrhj"));
            model.setValue("ybtsehj",hjObject.getBigDecimal("ybtsehj"));
            model.setValue("jxsjdksehj",hjObject.getBigDecimal("jxsjdksehj"));
            model.setValue("jzsehj",hjObject.getBigDecimal("jzsehj"));
            model.setValue("yjsjhj",hjObject.getBigDecimal("yjsjhj"));
            model.setValue("ybhwjlwsehj",hjObject.getBigDecimal("ybhwjlwsehj"));
            model.setValue("ybhwjlwsehjjzjt",hjObject.getBigDecimal("ybhwjlwsehjjzjt"));
            model.setValue("ysfwsehj",hjObject.getBigDecimal("ysfwsehj"));
            model.setValue("ysfwsehjjzjt",hjObject.getBigDecimal("ysfwsehjjzjt"));
        }

        String YBHZ_ZLB_SEHF_NAME = "nssb".equals(draftpurpose) ? "tcvat_ybhz_zlb_sehf" : "tcvat_ybhz_zlb_sehf_jt";
        // 查询明细
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(YBHZ_ZLB_SEHF_NAME,
                "id,suborg,jzjt,type,taxmethod,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx",
                new QFilter[]{orgFilter, SkssqFilter});
        
        // A single row with taxmethod 1 makes the whole sheet use method 1; if there is none,
        // method 2 is assumed below.
        DynamicObject taxmethodObject = Arrays.stream(genericObjects).filter(g -> "1".equals(g.getString("taxmethod"))).findAny().orElse(null);
        String ybtse = orgGroup.getString("ybtsehffs");
        String ybtsejsfs = orgGroup.getString("ybtsejsfs");
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");

        if (genericObjects.length > 0) {
            // Values are set between beginInit and endInit, and the grid is then redrawn with
            // updateView, so the load counts as initial data.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);

            String taxMethod = null == taxmethodObject ? "2" : taxmethodObject.getString("taxmethod");
            for (DynamicObject dynamicObject : genericObjects) {
                // Rows go to the stored seqx, not to their load position, so seqx values must be
                // distinct and run from 0 to the row count minus one; e.g. three records need seqx
                // 0, 1 and 2.
                int index = dynamicObject.getInt("seqx");
                model.setValue("orgid", dynamicObject.getDynamicObject("org").getLong("id"), index);

                if (dynamicObject.getDynamicObject("suborg") != null) {
                    model.setValue("suborg", dynamicObject.getDynamicObject("suborg").getLong("id"), index);
                }
                model.setValue("type", dynamicObject.getString("type"), index);
                model.setValue("taxmethod", dynamicObject.getString("taxmethod"), index);
                model.setValue("jzjt", dynamicObject.getBigDecimal("jzjt"), index);
                model.setValue("amount", dynamicObject.getBigDecimal("amount"), index);
                model.setValue("taxamount", dynamicObject.getBigDecimal("taxamount"), index);
                model.setValue("dktaxamount", dynamicObject.getBigDecimal("dktaxamount"), index);
                model.setValue("ynse", dynamicObject.getBigDecimal("ynse"), index);
                model.setValue("jzse", dynamicObject.getBigDecimal("jzse"), index);
                model.setValue("ybtse", dynamicObject.getBigDecimal("ybtse"), index);
                // The tax and deductible tax columns are shown only for method 1; this does not
                // depend on the row, so repeating it for each row has the same effect.
                getView().setVisible("1".equals(taxMethod), new String[]{"taxamount", "dktaxamount"});
                // The edit flag sits in the grandparent view's page cache; deductible tax and
                // reduction cells are enabled only when it is the string true, and without a
                // grandparent they keep their default state.
                if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                    String edit = getView().getParentView().getParentView().getPageCache().get("edit");
                    getView().setEnable("true".equals(edit) ? Boolean.TRUE : Boolean.FALSE, index, new String[]{"dktaxamount", "jzse"});
                }
            }
            // ybtsehffs 1 hides the sub-organisation and base data columns.
            if("1".equals(ybtse)){
                getView().setVisible(Boolean.FALSE, new String[]{"suborg", "orgidname","basedatapropfield","basedatapropfield1"});
            }

            // zfjgsefpfs 4 together with ybtsejsfs 1 hides the base data columns and every tax
            // amount column.
            if("4".equals(zfjgsefpfs) && "1".equals(ybtsejsfs)){
                getView().setVisible(Boolean.FALSE, new String[]{"basedatapropfield","basedatapropfield1","taxamount","dktaxamount","ynse","jzse","ybtse"});
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        String jgfpbName = "nssb".equals(draftpurpose) ? "tcvat_ybhz_zlb_jgfpb" : "tcvat_ybhz_zlb_jgfpb_jt";
        DynamicObject[] assignCollection = BusinessDataServiceHelper.load(jgfpbName,
                "id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse," +
                        "pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx",
                new QFilter[]{orgFilter, SkssqFilter});

        if (assignCollection.length > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("assentryentity", assignCollection.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : assignCollection) {
                rowIndex = dynamicObject.getInt("seqx");
                // The allocation grid's org column takes the record's suborg, not its org.
                model.setValue("org",  dynamicObject.getDynamicObject("suborg").getLong("id"), rowIndex);
                model.setValue("xssr", dynamicObject.getBigDecimal("xssr"), rowIndex);
                model.setValue("fpbl", dynamicObject.getBigDecimal("fpbl"), rowIndex);
                model.setValue("fpse", dynamicObject.getBigDecimal("fpse"), rowIndex);

                model.setValue("jzjtxssr", dynamicObject.getBigDecimal("jzjtxssr"), rowIndex);
                model.setValue("jzjtfpbl", dynamicObject.getBigDecimal("jzjtfpbl"), rowIndex);
                model.setValue("jzjtfpse", dynamicObject.getBigDecimal("jzjtfpse"), rowIndex);

                model.setValue("ysfwxssr", dynamicObject.getBigDecimal("ysfwxssr"), rowIndex);
                model.setValue("ysfwfpbl", dynamicObject.getBigDecimal("ysfwfpbl"), rowIndex);
                model.setValue("ysfwfpse", dynamicObject.getBigDecimal("ysfwfpse"), rowIndex);

                model.setValue("ysfwjzjtxssr", dynamicObject.getBigDecimal("ysfwjzjtxssr"), rowIndex);
                model.setValue("ysfwjzjtfpbl", dynamicObject.getBigDecimal("ysfwjzjtfpbl"), rowIndex);
                model.setValue("ysfwjzjtfpse", dynamicObject.getBigDecimal("ysfwjzjtfpse"), rowIndex);

                // Ratio and amount cells start out locked; they are unlocked only when a
                // grandparent view exists, zfjgsefpfs is 1 and the grandparent's edit flag is
                // true.
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl"});
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse"});
                if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                    String edit = getView().getParentView().getParentView().getPageCache().get("edit");
                    if("1".equals(zfjgsefpfs)){
                        getView().setEnable("true".equals(edit) ? Boolean.TRUE : Boolean.FALSE, rowIndex, new String[]{"fpbl","jzjtfpbl","ysfwfpbl","ysfwjzjtfpbl"});
                        getView().setEnable("true".equals(edit) ? Boolean.TRUE : Boolean.FALSE, rowIndex, new String[]{"fpse","jzjtfpse","ysfwfpse","ysfwjzjtfpse"});
                    }
                }
            }
            model.endInit();
            this.getView().updateView("assentryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on every field change; dktaxamount and jzse are summed over all detail rows with
        // empty cells counted as zero, and compareTo ignores scale, so 10.0 matches 10.00.
        BigDecimal jxsjdksehj = (BigDecimal) this.getModel().getValue("jxsjdksehj");
        BigDecimal jzsehj = (BigDecimal) this.getModel().getValue("jzsehj");
        DynamicObjectCollection entryentityone = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        BigDecimal jxsjdkse = entryentityone.stream().map(m->m.get("dktaxamount") == null? BigDecimal.ZERO : m.getBigDecimal("dktaxamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        BigDecimal jzse = entryentityone.stream().map(m->m.get("jzse") == null? BigDecimal.ZERO : m.getBigDecimal("jzse")).reduce(BigDecimal.ZERO,BigDecimal::add);

        // On a mismatch the change is neither saved nor recalculated, and the view is not
        // refreshed.
        if (jxsjdksehj.compareTo(jxsjdkse) != 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("列表中“进项实际抵扣税额合计值”需等于%s。","YbTaxDivisionFormPlugin_0","taxc-tcvat",new Object[0]),jxsjdksehj));
            return;
        }

        if(jzsehj.compareTo(jzse) != 0){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("列表中减征税额合计值需等于%s。","YbTaxDivisionFormPlugin_1","taxc-tcvat",new Object[0]), jzsehj));
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // 用于公式计算
        Map<String, BigDecimal> map = new HashMap<>();

        String name = e.getProperty().getName();
        // An allocation edit only updates the stored record; only the first entry of the change
        // set is used, and its row index is matched against the stored seqx.
        if (blColumn.contains(name) || seColumn.contains(name)) {

	        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
	        QFilter SkssqFilter = new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)).and(new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)));
	
	        ChangeData changeData = e.getChangeSet()[0];
	        int rowIndex = changeData.getRowIndex();

            String jgfpbName = "nssb".equals(draftpurpose) ? "tcvat_ybhz_zlb_jgfpb" : "tcvat_ybhz_zlb_jgfpb_jt";
            DynamicObject assignCollection = QueryServiceHelper.queryOne(jgfpbName, "id",
                    new QFilter[]{orgFilter, SkssqFilter, new QFilter("seqx", "=", rowIndex)});
	        // If no stored record has that seqx, the edit stays in the form only, although the
	        // view is still refreshed at the end.
	        if(assignCollection != null){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(assignCollection.get("id"),jgfpbName);
                dynamicObject.set(name,changeData.getNewValue());
                if(blColumn.contains(name)){
                    // A ratio is a percentage of the matching header total: fpbl uses ybhwjlwsehj,
                    // jzjtfpbl uses ybhwjlwsehjjzjt, ysfwfpbl uses ysfwsehj and ysfwjzjtfpbl uses
                    // ysfwsehjjzjt.
                    String hjName = "ybhwjlwsehj";
                    if("jzjtfpbl".equals(name)){
                        hjName = "ybhwjlwsehjjzjt";
                    }else if("ysfwfpbl".equals(name)){
                        hjName = "ysfwsehj";
                    }else if("ysfwjzjtfpbl".equals(name)){
                        hjName = "ysfwsehjjzjt";
                    }
                    // Amount equals total times ratio divided by 100, rounded half up to two
                    // places; e.g. a total of 1000.00 and a ratio of 33.333 give 333.33.
                    BigDecimal fpse = ((BigDecimal)this.getModel().getValue(hjName)).multiply((BigDecimal) changeData.getNewValue()).divide(new BigDecimal("100"),2, RoundingMode.HALF_UP);
                    // The computed amount is written both to the stored record and to the form's
                    // matching amount field before the record is saved.
                    dynamicObject.set(name.replace("fpbl","fpse"),fpse);
                    this.getModel().setValue(name.replace("fpbl","fpse"),fpse);
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        } else {
            // For any other field, the map holds that field's value in each detail row, keyed by
            // the row's zero-based position as a string (seq 1 becomes key 0), for the calculation
            // service.
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            entryentity.forEach(col->{
                BigDecimal decimal = map.put(String.valueOf(col.getInt("seq") - 1), (BigDecimal) col.getBigDecimal(e.getProperty().getName()));
            });

            // Recalculation only runs when the form has a parent view; without one, the detail
            // edit is not passed on.
            if(null != this.getView().getParentView()) {
                String type = "nssb".equals(draftpurpose) ? "draft_zzsybnsr_ybhz" : "draft_zzsybnsr_ybhz_sjjt";
                // Stored declaration data is preferred; if none exists, it is computed by formula
                // from the grandparent's page cache, or from this page's without a grandparent.
                Map<String, String> dataMap = CommonFacility.queryYbnsrData(orgid, type, skssqq, skssqz);
                // Stored declaration data is used when present; otherwise it is computed by
                // formula from the grandparent's page cache, or from this page's cache when there
                // is no grandparent.
                if (MapUtils.isEmpty(dataMap)) {
                    dataMap = FormulaService.query(null != this.getView().getParentView().getParentView() ? this.getView().getParentView().getParentView().getPageCache() : this.getPageCache(),type, orgid,skssqq,skssqz, false);
                }
                // draftpurpose selects the regular or the _jt calculation service, matching the
                // set of tables used on load.
                if ("nssb".equals(draftpurpose)) {
                    YbhzZlbCalculateService.updateSefpZlb(dataMap, orgid, skssqq, skssqz, name, map, (String) customParams.get("taxpayertype"));
                } else {
                    JtYbhzZlbCalculateService.updateSefpZlb(dataMap, orgid, skssqq, skssqz, name, map, (String) customParams.get("taxpayertype"));
                }
                // A client callback with key 0 and a 500 delay is queued on the parent, and
                // sendFormAction pushes it to the parent.
                this.getView().getParentView().addClientCallBack("0", 500);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
        // Every path that passes the total checks ends by running this view's refresh operation
        // and pushing it to the client.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());
    }
}
