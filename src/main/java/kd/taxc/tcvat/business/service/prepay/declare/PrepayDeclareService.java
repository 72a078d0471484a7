/*
 * Static helpers behind the prepay declaration bill. They send declaration messages for selected
 * bills and move prepay status forward or back on a linked prepay application and its output
 * invoices. They also find bills by serial number or by org, period and project, set bill status,
 * make and clean up serial numbers, and fill page caches for the declaration form. Bills in
 * tcvat_prepay_declare_bill point to tcvat_nsrxx records through sbbid, and declareserialno ties
 * bills to applications and project account rows. The class keeps no state; each method runs its
 * own data service calls.
 */
package kd.taxc.tcvat.business.service.prepay.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;

public class PrepayDeclareService {
    /**
     * 刷新元素
     *
     * @param list
     */
    public static void refreshElement(ListSelectedRowCollection list) {
        // distinct drops repeated keys when several selected rows belong to the same bill, and
        // this overload always sends the fixed operation "audit".
        List<Object> pklist = list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
        refreshElement(pklist, "audit");
    }

    /**
     * Loads only sbbid from the selected bills, then loads the tcvat_nsrxx main records those ids
     * point to. It sends one DECLARE message per loaded record, carrying the caller's operation
     * and the bill entity name.
     */
    public static void refreshElement(List<Object> pklist, String operate) {
        DynamicObject[] prepayList = BusinessDataServiceHelper.load(
                "tcvat_prepay_declare_bill",
                "sbbid",
                new QFilter[]{
                        new QFilter("id", "in", pklist.toArray())
                }
        );
        List<Long> sbbidList = Arrays.stream(prepayList).map(p -> p.getLong("sbbid")).collect(Collectors.toList());
        DynamicObject[] loadResult = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{new QFilter("id", "in", sbbidList)});
        for (DynamicObject entity : loadResult) {
            DeclareMQSender.sendMQ(entity, null, DeclareMQType.DECLARE.name(), operate, "tcvat_prepay_declare_bill");
        }
    }


    /**
     * isApply true sets the application to "4" and entries and invoices to "40"; false sets "2"
     * and "30". If an application carries the bill's serial number, it and its referenced invoices
     * are updated; otherwise invoices are found by org, project and tax period.
     */
    public static void updateVatinvoice(DynamicObject declare, boolean isApply) {
        String declareserialno = declare.getString("declareserialno");
        DynamicObject prepay = BusinessDataServiceHelper.loadSingle("tcvat_prepay_application", "prepaystatus,"
                + "salesentry.sadvancepaymentstatus,salesentry.sinvoiceid", new QFilter[]{new QFilter("declarenumber", "=", declareserialno)});
        if (prepay != null) {
            if (isApply) {
                prepay.set("prepaystatus", "4");
            } else {
                prepay.set("prepaystatus", "2");
            }
            DynamicObjectCollection salesentry = prepay.getDynamicObjectCollection("salesentry");
            ArrayList<Long> sinvoiceidlist = new ArrayList<>();
            for (DynamicObject dyo : salesentry) {
                if (isApply) {
                    dyo.set("sadvancepaymentstatus", "40");
                } else {
                    dyo.set("sadvancepaymentstatus", "30");
                }
                // Invoice ids are gathered from every sales entry so all referenced invoices can
                // be loaded in one batch call below.
                sinvoiceidlist.add(dyo.getLong("sinvoiceid"));

            }
            DynamicObject[] sim_vatinvoice_output_sigs = BusinessDataServiceHelper.load(sinvoiceidlist.toArray(), MetadataServiceHelper.getDataEntityType("sim_vatinvoice_output_sig"));
            if (sim_vatinvoice_output_sigs != null) {
                for (DynamicObject sinvoice : sim_vatinvoice_output_sigs) {
                    if (isApply) {
                        sinvoice.set("advancepaymentstatus", "40");
                    } else {
                        sinvoice.set("advancepaymentstatus", "30");
                    }

                }
            }
            // TX.required opens or joins a transaction; any failure marks it for rollback and is
            // rethrown, so the application and its invoices are not saved apart.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.update(prepay);
                    SaveServiceHelper.update(sim_vatinvoice_output_sigs);
                } catch (Throwable t) {
                    h.markRollback();
                    throw t;
                }
            }
        } else {
            // Reached only when no prepay application matches the serial number, so the bill
            // itself supplies project, org and period to find the invoices.
            DynamicObject prepayDeclare = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                    "prepayproject,skssqq,skssqz,org",
                    new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
            long prepayproject = prepayDeclare.getLong("prepayproject");
            // The bill stores the project master id, while invoices store the project info row id,
            // so the row whose masterid matches is looked up to get that id.
            DynamicObject projectInfo = QueryServiceHelper.queryOne("tcvat_prepay_project_info", "id",
                    new QFilter[]{new QFilter("masterid", "=", prepayproject)});
            long projectid = projectInfo.getLong("id");
            long org = prepayDeclare.getLong("org");
            Date skssqq = prepayDeclare.getDate("skssqq");
            Date skssqz = prepayDeclare.getDate("skssqz");
            // getDayLast and getDayFirst widen the period to whole days, so invoices issued late
            // on the last day or early on the first day still match.
            QFilter skssqzFilter = new QFilter("issuetime", "<=", DateUtils.getDayLast(skssqz));
            QFilter skssqqFilter = new QFilter("issuetime", ">=", DateUtils.getDayFirst(skssqq));

            QFilter orgFilter = new QFilter("orgid", "=", org);
            QFilter projectidFilter = new QFilter("project", "=", projectid);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("sim_vatinvoice_output_sig",
                    "advancepaymentstatus",
                    new QFilter[]{skssqzFilter, skssqqFilter, orgFilter, projectidFilter});
            for (DynamicObject dyo : dyos) {
                if (isApply) {
                    dyo.set("advancepaymentstatus", "40");
                } else {
                    dyo.set("advancepaymentstatus", "30");
                }
                // Each invoice is saved on its own here, without the explicit transaction used in
                // the branch above.
                SaveServiceHelper.update(dyo);
            }

        }

    }

    /**
     * 校验申报流水号在数据库中是否存在
     *
     * @param declareserialno
     * @return
     */
    public static Boolean checkDeclareSerialno(String declareserialno) {
        // Returns TRUE when a bill with this serial number is loaded, FALSE when loadSingle finds
        // none.
        DynamicObject serialno = BusinessDataServiceHelper.loadSingle("tcvat_prepay_declare_bill", "id,declareserialno",
                new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
        if (null != serialno) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 根据组织、所属期起止、申报流水号和项目查询预缴申报单
     *
     * @param orgId
     * @param startdate
     * @param enddate
     * @param declareSerialno
     * @param projectid
     * @return
     */

    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate, String declareSerialno, String projectid) {
        // Null date strings leave start and end null, and those nulls go straight into the period
        // filters below.
        Date start = null;
        Date end = null;
        if (null != startdate) {
            start = DateUtils.stringToDate(startdate);
        }
        if (null != enddate) {
            end = DateUtils.stringToDate(enddate);
        }
        // orgId and projectid must be numeric strings; Long.parseLong throws NumberFormatException
        // otherwise.
        QFilter q1 = new QFilter("accountorg", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("skssqq", "=", start);
        QFilter q3 = new QFilter("skssqz", "=", end);
        QFilter q5 = new QFilter("declareserialno", "=", declareSerialno);
        QFilter q6 = new QFilter("prepayproject", "=", Long.parseLong(projectid));
        return BusinessDataServiceHelper.loadSingle("tcvat_prepay_declare_bill", "id,billstatus,declarestatus",
                new QFilter[]{q1, q2, q3, q5, q6});
    }

    /**
     * 同步单据状态  消息对接直接更新数据库单据状态
     *
     * @param collect
     * @param status
     */
    public static void syncBillstatus(Object[] collect, String status) {
        // An empty array skips both load and save; otherwise the ids are tcvat_nsrxx keys, each
        // loaded record gets the status, and all are saved together.
        if (collect.length > 0) {
            DynamicObject[] nsrxx = BusinessDataServiceHelper.load(collect, EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
            Arrays.stream(nsrxx).forEach(e -> e.set("billstatus", status));
            SaveServiceHelper.save(nsrxx);
        }
    }

    /**
     * 生成申报流水号
     *
     * @return
     */

    public static String createCodeNumber() {
        // A fresh, unsaved bill object is passed to the generator as context; nothing is persisted
        // by this method.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_prepay_declare_bill");
        //自动生成申报流水号
        return DeclareServiceHelper.generateSBBNo("tcvat_prepay_declare_bill", dynamicObject, null);
    }

    /**
     * 申报主表不存在该流水号 则删除该流水号对应的账
     *
     * @param declareserialno
     */
    public static void deletePrepayDeclareAccount(String declareserialno) {
        // Project account rows are deleted only when no bill carries the serial number anymore, so
        // accounts still backing an existing bill stay in place.
        boolean isExist = QueryServiceHelper.exists("tcvat_prepay_declare_bill", new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
        if (!isExist) {
            DeleteServiceHelper.delete("tcvat_project_account", new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
        }
    }

    /**
     * 判断所选预缴申报单中是否存在分录为空的单据
     *
     * @param primaryKeyValues
     * @return
     */
    public static boolean hasEmptyCollection(Object[] primaryKeyValues) {
        DynamicObject[] query = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "entryentity", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        // True as soon as any loaded bill has zero entry rows; false when every bill has entries
        // or when none are loaded.
        return Arrays.stream(query).anyMatch(e -> e.getDynamicObjectCollection("entryentity").size() == 0);
    }


    /**
     * 增值税表单校验该组织增值税卡片是否启用
     */
    public static Boolean checkCard(String orgID, IFormView view, IPageCache pageCache) {
        // The enum is used only to supply its name to the error message below.
        TaxAppEnum taxEnum = TaxAppEnum.getEnumInstanceByAppid("tcvat");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper
                .queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgID)));
        // Only the first main record and its first category entry are checked; with no record or
        // no entries the method returns TRUE and caches nothing.
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            if (EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
                //申报期限设置增值税卡片信息
                DynamicObject object = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
                // An enable value of "0" shows the error and returns FALSE before anything is
                // written to the cache.
                if (Objects.equals("0", object.getString("enable"))) {
                    view.showErrorNotification(
                            String.format(ResManager.loadKDString("当前组织税种卡片尚未启用，请前往“税务云>基础设置>税务组织管理>纳税主体信息”中启用增值税。", "PrepayDeclarationPlugin_3", "taxc-tcvat", new Object[0]), result.getData().get(0).getString("taxorg.taxpayer"), taxEnum.getName()));
                    return Boolean.FALSE;
                }
                // The card's deadline and taxpayer type go into the caller's page cache for later
                // steps of the form.
                pageCache.put("deadline",object.getString("deadline"));
                pageCache.put("taxpayertype",object.getString("taxpayertype"));
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 预缴申报自定义参数
     * @return
     */
    public static IPageCache getCustomPageCache(PrepayDeclareDTO prepayDeclareDTO) {
        // A new PageCache built with an empty key holds the parameters, rather than a cache taken
        // from an open view.
        IPageCache cache = new PageCache("");
        cache.put("declareserialno", prepayDeclareDTO.getDeclareSerialno());
        // billno and declareserialno both get the DTO's serial number.
        cache.put("billno", prepayDeclareDTO.getDeclareSerialno());
        // The project is loaded by id with prepaytype and taxorg; getTaxorg reads taxorg_id from
        // it when no application id is given.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(prepayDeclareDTO.getProjectId(),"tcvat_prepay_project_info", "prepaytype,taxorg");
        cache.put("prepaytype", project.getString("prepaytype"));
        cache.put("projectid", String.valueOf(prepayDeclareDTO.getProjectId()));
        cache.put("orgid", prepayDeclareDTO.getOrgId().toString());
        cache.put("taxorg", getTaxorg(project, prepayDeclareDTO.getApplyid()));
        cache.put("taxpayertype", prepayDeclareDTO.getTaxPayerType());
        // apanage holds the project id, the same value stored under projectid.
        cache.put("apanage", String.valueOf(prepayDeclareDTO.getProjectId()));
        cache.put("sblx", "2");

        return cache;
    }

    /**
     * 取税务组织：有预缴申请时取申请单上的税务组织，否则取项目上的税务组织
     * @param project
     * @param applyid
     * @return
     */
    public static String getTaxorg(DynamicObject project, String applyid){
        // A non-null applyid must be a numeric string; the application is loaded by that id and
        // its taxorg_id returned. Otherwise the project's taxorg_id is used.
        if (applyid!=null) {
            DynamicObject tcvatPrepayApplication = BusinessDataServiceHelper.loadSingle(Long.parseLong(applyid), "tcvat_prepay_application");
            return tcvatPrepayApplication.getString("taxorg_id");
        }else{
            return project.getString("taxorg_id");
        }
    }


}
