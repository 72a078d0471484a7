/*
 * Edits the add-deduction account rows that match one organization, start-date range, taxpayer
 * type and deadline. init loads those rows of the account entity named by the draft metadata into
 * "entryentity". save turns the grid rows into new entity objects, deletes every stored row
 * matching the same four filters and saves the rebuilt ones in one transaction, then updates a
 * status record. The toolbar save item calls save directly. Every property change also saves at
 * once, records the old and new value, and refreshes the form inside a new transaction.
 * afterCreateNewData additionally registers this page and its grid in the grandparent page's
 * cache.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.account.StatusService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

/**
 * 加计抵减
 */
public class HzAddDeductionPlgin extends AbstractFormPlugin {
    /**
     * Toolbar whose item clicks are listened for; only the item keyed SAVE_KEY is acted on.
     */
    private static final String BAR_FUNC = "toolbarap";
    private static final String SAVE_KEY = "save";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BAR_FUNC);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(SAVE_KEY, evt.getItemKey())) {
            save();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change of the set is handled, and its old and new values are cast to
        // BigDecimal, so the edited fields must be decimals.
        ChangeData changeData = e.getChangeSet()[0];

        // Holds the new cell value; it is passed as the new value of the edit record below.
        BigDecimal rowNO = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");

        // A new transaction groups the save, the edit record and the refresh, so they commit or
        // roll back together apart from any outer transaction.
        TXHandle requiresNew = TX.requiresNew();
        try {

            // Saves before recording, so the record describes data already written; save writes
            // nothing and returns when the grid is empty.
            save();

            DynamicObject dataEntity = changeData.getDataEntity();
            // 记录编辑信息
            TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2",
                    dataEntity.getString("servicetype"), orgid, oldValue, rowNO, "", dataEntity.getString("id"), drafttype, e.getProperty().getName(), draftnumber);
            RecordDraftModifyDataService.recordModify(entity);
            // Reloads the form so the grid shows the data just saved.
            this.getView().invokeOperation("refresh");
        } catch (Throwable throwable) {
            // Marks rollback before rethrowing; any Throwable, checked ones included, is rethrown
            // wrapped in a RuntimeException.
            requiresNew.markRollback();
            throw new RuntimeException(throwable);
        } finally {
            requiresNew.close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // The readonly parameter must be present as a Boolean, because the cast unboxes it; true
        // makes the whole grid read-only.
        boolean readonly = (boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(false, "entryentity");
        }

        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);

        // Registration below needs the grandparent page cache, so the method stops quietly when
        // any link in that chain is missing.
        if (this.getView().getParentView() == null || this.getView().getParentView().getParentView() == null || this.getView().getParentView().getParentView().getPageCache() == null) {
            return;
        }

        IPageCache parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        // Stores this page id, the grid key, a null expansion string and the class name looked up
        // for this entity in the grandparent page cache.
        parentPageCache.put("draftPageId", this.getView().getPageId());
        parentPageCache.put("entryEntityName", "entryentity");
        parentPageCache.put("pluginFeildExpandStr", null);
        parentPageCache.put("draftDataDtoPluginName", pluginName);
    }


    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo addDeduction = metaData.getAddDeduction();
        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        // The two dates bound startdate inclusively; save deletes over exactly the same range.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // orgid must print as a number, or parseLong throws before any query runs.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", skssqq).and(new QFilter("startdate", "<=", skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));

        String deadLine = (String) customParams.get("deadLine");
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);

        // Rows are sorted by startdate then servicetype, so the grid follows that order.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(addDeduction.getAccountMetaDataName(),
                "id,startdate,servicetype,currentamount,currentdecrease,rowno",
                new QFilter[]{taxpayertypeFilter, orgFilter, taxPeriodFilter, deadLineFilter}, "startdate,servicetype");
        // When nothing matches, the grid is left as created, because the delete only runs inside
        // this branch.
        if (dObjects.length > 0) {
            model.beginInit();
            // Clears any existing rows first so a reload replaces the grid instead of appending to
            // it.
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", dynamicObject.getDate("startdate"), rowIndex);
                model.setValue("servicetype", dynamicObject.get("servicetype"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("currentdecrease", dynamicObject.get("currentdecrease"), rowIndex);
                model.setValue("rowno", dynamicObject.get("rowno"), rowIndex);
                // Applied to each row after its values are set, using the same row index.
                AbstractAccountService.markEditCell(model, getView(), rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
        // taxperiod is visible only when deadLine equals "ajsb" ignoring case; a null deadLine
        // hides it.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod");
    }


    private void save() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo addDeduction = metaData.getAddDeduction();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String deadline = (String) customParams.get("deadLine");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

        // An empty grid returns before the delete, so stored rows stay as they are and no success
        // message appears.
        if (entryentity == null || entryentity.isEmpty()) {
            return;
        }
        List<DynamicObject> result = new ArrayList<>(entryentity.size());
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            // The same metadata name is resolved on every pass, so each new object has the account
            // entity's type.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(addDeduction.getAccountMetaDataName());
            DynamicObject dObj = new DynamicObject(entityType);
            // The id is copied from the grid, so rows loaded by init are saved again under their
            // loaded ids.
            dObj.set("id", dynamicObject.get("id"));
            dObj.set("org", orgid);
            dObj.set("servicetype", dynamicObject.get("servicetype"));
            dObj.set("currentamount", dynamicObject.get("currentamount"));
            dObj.set("currentdecrease", dynamicObject.get("currentdecrease"));
            dObj.set("rowno", dynamicObject.get("rowno"));
            // Start and end date both take the row's taxperiod, so each stored row covers a single
            // date.
            dObj.set("startdate", dynamicObject.getDate("taxperiod"));
            dObj.set("enddate", dynamicObject.getDate("taxperiod"));
            dObj.set("deadline", deadline);
            dObj.set("taxpayertype", customParams.get("taxpayertype"));
            result.add(dObj);
        }
        // The filter values are the same as in init, so the delete removes the set init would load
        // for these parameters.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(String.valueOf(orgid)));
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", skssqq).and(new QFilter("startdate", "<=", skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        QFilter deadlineFilter = new QFilter("deadline", "=", deadline);

        // TX.required joins the new transaction opened by propertyChanged, or starts its own when
        // save comes from the toolbar.
        TXHandle txHandle = TX.required();
        try {
            // Delete-then-save replaces the whole matching set, so a row no longer in the grid is
            // not written back.
            DeleteServiceHelper.delete(addDeduction.getAccountMetaDataName(),
                    new QFilter[]{orgFilter, taxPeriodFilter, taxpayertypeFilter, deadlineFilter});
            SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
            // The status update runs in the same transaction, so it rolls back with the delete and
            // save if any step fails.
            StatusService.updateStatus((String) orgid, skssqq, skssqz,
                    "2", "tcvat_hz_policy_confirm", metaData.getDraftPurpose());
        } catch (Throwable throwable) {
            txHandle.markRollback();
            // Rethrows the original throwable after marking rollback; close in finally then ends
            // the transaction.
            throw throwable;
        } finally {
            txHandle.close();
        }
        // Only reached after the transaction closes without an error.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "HzAddDeductionPlgin_0", "taxc-tcvat", new Object[0]));
    }
}
