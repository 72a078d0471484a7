/*
 * Data access for VAT write-off work on both the sales side and the purchase side. It reads
 * write-off record entries, vouchers and invoices, and it resolves write-off types. The
 * select-string constants alias each table's columns to shared names, such as wfamount as
 * nowriteoff and asswfamount as curwfdata, so the record, voucher and invoice rows of one side use
 * matching keys. Some selects also add constant 0.0 columns. The collection queries return an
 * empty collection instead of querying when the filter list is null or empty. Write-off type
 * lookups go through a replaceable WfBusiness instance held in a field.
 */
package kd.taxc.tcvat.business.dao.wfrecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.tctb.writeoff.WfBusiness;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;
import kd.taxc.bdtaxr.common.enums.tctb.writeoff.WfBillMappEnum;

import org.apache.commons.collections4.CollectionUtils;

public class TcvatWfRecordDao {

    public static final Long HXCJ_ZPHX_XXFP = 0L;
    public static final Long HXCJ_ZPHX_SEHX = 0L;
    //核销记录表
    private static final String WfRECORD = "tcvat_wfrecord_out";
    //核销记录字段
    private static final String WF_SELECT_FIELD = "taxorg,wfscene,createtime as wfdate,wfseq,wfnumber,creator," +
            "entry.billtype as billtype,entry.billid as billid,entry.billentryid as billentryid," +
            "entry.accperiod as accperiod,entry.pzjzdate as pzjzdate,entry.kjpzh as kjpzh," +
            "entry.pzhh as pzhh,entry.billno as subbillno,entry.balance as balance," +
            "entry.verifymatch as verifymatch,entry.je as je,entry.summary as summary," +
            "entry.wfamount as nowriteoff," +
            "entry.invoicecode as invoicecode,entry.invoiceno as invoiceno,entry.invoicedate as invoicedate," +
            "entry.invoicetype as invoicetype,entry.invoicestatus as invoicestatus,entry.buyername as buyername," +
            "entry.goodsname as goodsname,entry.invoiceamount as invoiceamount,entry.taxrate as taxrate,entry.asstaxamount as taxamount," +
            "entry.asswfamount as curwfdata,entry.assbilltype as assbilltype,entry.assbillno as assbillno," +
            "entry.assbillid as assbillid,entry.assbillentryid as assbillentryid";

    //进项核销记录表
    private static final String IN_WfRECORD = "tcvat_in_wfrecord_lr";
    //进项核销记录字段
    private static final String IN_WF_SELECT_FIELD = "taxorg,wfscene,createtime as wfdate,wfseq,wfnumber,creator," +
            "entry.billtype as billtype,entry.billid as billid,entry.billentryid as billentryid," +
            "entry.accperiod as accperiod,entry.voucherdate as voucherdate,entry.vouchercode as vouchercode," +
            "entry.voucherrow as voucherrow,entry.billno as subbillno,entry.balance as balance," +
            "entry.verifymatch as verifymatch,entry.je as je,entry.summary as summary," +
            "entry.wfamount as nowriteoff," +
            "entry.invoicecode as invoicecode,entry.invoiceno as invoiceno,entry.originaltime as originaltime," +
            "entry.invoiceinfo as invoiceinfo,entry.authenticateflag as authenticateflag,entry.salername as salername," +
            "entry.invoiceamount as invoiceamount,entry.invoicetaxamount as taxamount," +
            "entry.asswfamount as curwfdata,entry.assbilltype as assbilltype,entry.assbillno as assbillno," +
            "entry.assbillid as assbillid,entry.assbillentryid as assbillentryid";

    //凭证
    public static final String VOUCHER = "tdm_recording_voucher_new";
    /**
     * Renames voucherdate, vouchercode and voucherrow to pzjzdate, kjpzh and pzhh, the names the
     * sales record select uses. IN_VOUCHER_SELECT_FIELD keeps the original names, which the
     * purchase record select uses.
     */
    public static final String VOUCHER_SELECT_FIELD = "id,voucherdate as pzjzdate,vouchercode as kjpzh," +
        "voucherrow as pzhh,billno as subbillno,balance,debitlocalcurrency,creditlocalcurrency," +
        "writeoff,0.0 as je,0.0 as nowriteoff,verifymatch";

    public static final String IN_VOUCHER_SELECT_FIELD = "id,voucherdate,vouchercode,voucherrow,billno as subbillno,balance," +
            "debitlocalcurrency,creditlocalcurrency,writeoff,0.0 as je,0.0 as nowriteoff,verifymatch";

    //销项发票字段
    public static final String INVOICE = "sim_vatinvoice";
    /**
     * The id is items.id, so each row is one invoice line, and the header fields such as invoiceno
     * repeat on every line of the same invoice.
     */
    public static final String INVOICE_SELECT_FIELD = "items.id as id,invoicecode,invoiceno,issuetime as invoicedate," +
        "invoicetype,invoicestatus,buyername,items.goodsname as goodsname,items.amount as invoiceamount," +
        "items.taxrate as taxrate,items.tax as taxamount,items.writeoffamt as writeoffamt,0.0 as nowriteoff,"+
        "items.writeofftax as writeofftax,0.0 as nowriteofftax";

    //进项发票字段
    public static final String IN_INVOICE = "rim_invoice";
    /**
     * Maps the snake_case purchase invoice columns to the names used by IN_WF_SELECT_FIELD, for
     * example invoice_code to invoicecode and total_tax_amount to taxamount.
     */
    public static final String IN_INVOICE_SELECT_FIELD = "id,invoice_code as invoicecode,invoice_no as invoiceno," +
            "original_time as originaltime,invoice_info as invoiceinfo," +
            "authenticate_flag as authenticateflag,saler_name as salername," +
            "invoice_amount as invoiceamount,total_tax_amount as taxamount," +
            "writeoffamt,writeofftax,0.0 as nowriteoff";

    /**
     * Sales side: this delegates to the private overload with the outgoing record table and its
     * select string.
     */
    public DynamicObjectCollection queryWfEntryData(List<QFilter> filters) {
        return queryWfEntryData(WfRECORD,WF_SELECT_FIELD,filters);
    }

    /**
     * Purchase side: this delegates with the incoming record table and its select string.
     */
    public DynamicObjectCollection queryInWfEntryData(List<QFilter> filters) {
        return queryWfEntryData(IN_WfRECORD,IN_WF_SELECT_FIELD,filters);
    }

    /**
     * 查询核销记录表
     * @param filters
     * @return
     */
    private DynamicObjectCollection queryWfEntryData(String wfRecordEntity, String selectFields,List<QFilter> filters) {
        // A null or empty filter list returns a new empty collection and skips the query, so an
        // unfiltered call never reads the whole table.
        if(CollectionUtils.isEmpty(filters)){
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(wfRecordEntity,selectFields,filters.toArray(new QFilter[0]));
    }

    /**
     * The entity is always the voucher table; the caller picks VOUCHER_SELECT_FIELD or
     * IN_VOUCHER_SELECT_FIELD to match the side it works on.
     */
    public DynamicObjectCollection queryVoucherData(String selectFields,List<QFilter> filters) {
        return queryData(VOUCHER,filters,selectFields);
    }

    /**
     * 查询实体表
     * @param entityName
     * @param filters
     * @param selectFields
     * @return
     */
    public DynamicObjectCollection queryData(String entityName, List<QFilter> filters, String selectFields) {
        // This uses the same empty-filter guard as the record query, so a caller cannot trigger an
        // unfiltered read through any entity name.
        if(CollectionUtils.isEmpty(filters)){
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(entityName,selectFields,filters.toArray(new QFilter[0]));
    }

    /**
     * 查询发票信息entity
     * @param entity
     * @param id
     * @return
     */
    public DynamicObject loadAccInvCompareResult(String entity,Long id){
        // A null id returns null without loading, so callers must check for null. The entity name
        // is supplied by the caller.
        if(null==id){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * @param id
     * @return 核销类型 msmod_writeofftype
     */
    public DynamicObject loadWriteOffTypeById(Long id) {
        if(null==id){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id,"msmod_writeofftype");
    }

    /**
     * 根据核销场景查询核销类型
     *
     * @param id
     * @return 核销类型 tctb_wf_type
     */
    public DynamicObject[] loadWriteOffTypeByScene(Long id) {
        // A null id gives null, not an empty array, so callers must handle both results.
        if(null==id){
            return null;
        }

        // The lookup runs in three steps. It takes the scheme ids from the scene's entry rows,
        // then the writeofftype id of each of those schemes, and then loads the full tctb_wf_type
        // objects for those ids.
        DynamicObjectCollection query = QueryServiceHelper.query("tctb_wf_scene", "wfsceneentry.wfscheme as wfscheme",
                new QFilter[]{new QFilter("id", "=", id)});
        List<Long> wfschemes = query.stream().map(in -> in.getLong("wfscheme")).collect(Collectors.toList());
        DynamicObjectCollection query2 = QueryServiceHelper.query("tctb_wf_scheme", "writeofftype",
                new QFilter[]{new QFilter("id","in",wfschemes)});
        List<Long> writeofftype = query2.stream().map(in -> in.getLong("writeofftype")).collect(Collectors.toList());
        // The entity type comes from metadata, so the full objects are loaded rather than query
        // rows.
        return BusinessDataServiceHelper.load(writeofftype.toArray(), MetadataServiceHelper.getDataEntityType("tctb_wf_type"));

    }

    /**
     * Created with each DAO and used by both config methods. setWfBusiness can swap it before
     * those calls.
     */
    WfBusiness wfBusiness = new WfBusiness();

    /**
     * 进项核销类型配置
     *
     * @param wfsceneId
     * @return
     */
    public Map<String, WfTypeDto> generateWfTypeConfig(Long wfsceneId) {
        // An initial capacity of 4 holds the two entries without resizing. The keys are the bill
        // names from WfBillMappEnum: the voucher bill plus the purchase invoice bill.
        Map<String, WfTypeDto> map = new HashMap<>(4);
        WfTypeDto wfTypeDto = wfBusiness.queryWfTypByWfSceneId(wfsceneId, WfBillMappEnum.tdm_recording_voucher_new.getBill());
        map.put(WfBillMappEnum.tdm_recording_voucher_new.getBill(), wfTypeDto);

        WfTypeDto invoiceWfTypeDto = wfBusiness.queryWfTypByWfSceneId(wfsceneId, WfBillMappEnum.rim_invoice.getBill());
        map.put(WfBillMappEnum.rim_invoice.getBill(), invoiceWfTypeDto);
        return map;
    }

    /**
     * 销项核销类型配置
     *
     * @param wfsceneId
     * @return
     */
    public Map<String, WfTypeDto> generateOutWfTypeConfig(Long wfsceneId) {
        // Built the same way as generateWfTypeConfig, except that the invoice key is the sales
        // invoice bill, sim_vatinvoice.
        Map<String, WfTypeDto> map = new HashMap<>(4);
        WfTypeDto wfTypeDto = wfBusiness.queryWfTypByWfSceneId(wfsceneId, WfBillMappEnum.tdm_recording_voucher_new.getBill());
        map.put(WfBillMappEnum.tdm_recording_voucher_new.getBill(), wfTypeDto);

        WfTypeDto invoiceWfTypeDto = wfBusiness.queryWfTypByWfSceneId(wfsceneId, WfBillMappEnum.sim_vatinvoice.getBill());
        map.put(WfBillMappEnum.sim_vatinvoice.getBill(), invoiceWfTypeDto);
        return map;
    }

    /**
     * 设置核销业务对象
     *
     * @param wfBusiness
     */
    public void setWfBusiness(WfBusiness wfBusiness) {
        // Later calls to generateWfTypeConfig and generateOutWfTypeConfig use the instance set
        // here.
        this.wfBusiness = wfBusiness;
    }
}
