/*
 * Highlights grid or bill-list cells that were edited by hand. It reads the saved edit records of
 * a draft and colours each recorded cell. Every public overload resolves a control and a draft
 * key, then hands off to one of two query-and-colour methods: one is keyed by draft id, the other
 * by draft number with a key-prefix filter. A recorded row code holds a field key, optionally
 * followed by "#" and a row index; without an index, the caller's rowIndex is used.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class AbstractAccountService
{
    /**
     * 标记编辑过得单元格
     */
    @Deprecated
    public static void markEditCell(IDataModel model, IFormView getView, int rowIndex, String entry)
    {
        EntryGrid entryGrid = (EntryGrid) getView.getControl(entry);
        String draftType = model.getDataEntityType().getName();
        // The row's id value is turned to text and parsed as a long, so the row must hold a
        // numeric id for this to succeed.
        markEditCell(entryGrid, draftType, rowIndex,Long.parseLong(String.valueOf(model.getValue("id", rowIndex))));
    }

    public static void markEditCell(String uniquekeyprefix,String draftType,IFormView getView,int rowIndex, String entry)
    {
        EntryGrid entryGrid = (EntryGrid)getView.getControl(entry);
        // The draft number comes from the custom parameters the form was opened with.
        String draftnumber = (String)getView.getFormShowParameter().getCustomParams().get("draftnumber");
        markEditCell(entryGrid,draftType,rowIndex,draftnumber,uniquekeyprefix);
    }

    /**
     * 标记编辑过得单元格
     */
    public static void markEditCell(IDataModel model, IFormView getView, int rowIndex, String entry, Long draftid)
    {
        EntryGrid entryGrid = (EntryGrid) getView.getControl(entry);
        String draftType = model.getDataEntityType().getName();
        markEditCell(entryGrid, draftType, rowIndex, draftid);
    }
    /**
     * 标记编辑过得单元格
     */
    public static void markEditCell(BillList billList, Long id, String  draftType, int rowIndex)
    {
        markEditCell(billList, draftType, rowIndex, id);
    }

    /**
     * 标记编辑过得单元格
     */
    public static void markEditCell(Control control, String draftType, int rowIndex, Long draftid)
    {
        QFilter draftTypeFilter = new QFilter("drafttype", "=", draftType);
        QFilter draftIdFilter = new QFilter("draftid", "=", draftid);
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[] {
            draftTypeFilter, draftIdFilter });
        if (!CollectionUtils.isEmpty(editList))
        {
            // Collecting into a set colours each distinct row code once, even if several edit
            // records repeat it.
            Set<String> rowCodeSet = (Set)editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            rowCodeSet.forEach(r -> {
                // For example, "amount#3" colours field amount in row 3, while a plain "amount"
                // colours that field in the given rowIndex.
                MetadataUtil.setCellColor(control, r.split("#").length > 1 ? Integer.parseInt(r.split("#")[1]) : rowIndex, r.split("#")[0],
                        "#DCFAE4");
            });
        }
    }
    //草稿编号版本
    public static void markEditCell(Control control,String draftType,int rowIndex,String draftnumber,String uniquekeyprefix) {
        QFilter draftTypeFilter = new QFilter("drafttype", "=", draftType);
        QFilter draftIdFilter = new QFilter("draftnumber", "=", draftnumber);
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[] {
                draftTypeFilter, draftIdFilter });
        if (!CollectionUtils.isEmpty(editList))
        {
            // Only codes that start with uniquekeyprefix are kept, and the text after the last "&"
            // is taken, so "prefix&amount#2" becomes "amount#2". A code with no "&" is kept whole,
            // because lastIndexOf returns -1.
            Set<String> rowCodeSet = (Set)editList.stream().filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).map(d ->
                    {String rowcode = d.getString("rowcode");
                    return rowcode.substring(rowcode.lastIndexOf("&") + 1, rowcode.length());}).collect(Collectors.toSet());
            rowCodeSet.forEach(r -> {
                MetadataUtil.setCellColor(control, r.split("#").length > 1 ? Integer.parseInt(r.split("#")[1]) : rowIndex, r.split("#")[0],
                        "#DCFAE4");
            });
        }
    }
}
