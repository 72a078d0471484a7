/*
 * Both paths run after the transaction and then save only the drafts whose flag changed, so a
 * draft that fails keeps its old flag. Generation makes one service call for all drafts and is
 * keyed by draft id; deletion calls the tctb provision service once per draft with its org and
 * bill number.
 */
package kd.taxc.tcvat.opplugin.draft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.tcvat.business.service.sjjt.provision.GenerateProvisionBillService;

/**
 * 计提单操作：newjtd 按底稿生成计提单，deletejtd 删除底稿生成的计提单（计提底稿 tcvat_sjjt_draft_query、
 * 税金计提申报缴纳对比底稿 tcvat_rta_query）。A draft whose bills were made or deleted gets generatebusinessdoc
 * set or cleared; a draft that failed, or for which no bill was made, is reported as an operation error.
 */
public class ProvisionBillOp extends AbstractOperationServicePlugIn {

    private static final String NEWJTD = "newjtd";
    private static final String DELETEJTD = "deletejtd";
    private static final String GENERATEBUSINESSDOC = "generatebusinessdoc";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billno and org are loaded because the error text and the delete request read them, and
        // generatebusinessdoc because it is written back.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add(GENERATEBUSINESSDOC);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] drafts = e.getDataEntities();
        if (drafts == null || drafts.length == 0) {
            return;
        }
        if (NEWJTD.equals(e.getOperationKey())) {
            newJtd(drafts);
        } else if (DELETEJTD.equals(e.getOperationKey())) {
            deleteJtd(drafts);
        }
    }

    private void newJtd(DynamicObject[] drafts) {
        List<Long> draftIds = new ArrayList<>(drafts.length);
        for (DynamicObject draft : drafts) {
            draftIds.add(draft.getLong("id"));
        }
        // The service answers with the draft ids split by outcome, under TRUE and under FALSE,
        // each with a message.
        Map<Boolean, Map<Long, String>> result = new GenerateProvisionBillService().generateProvisionBill(draftIds);
        Map<Long, String> successMap = result.get(Boolean.TRUE);
        Map<Long, String> failMap = result.get(Boolean.FALSE);
        List<DynamicObject> marked = new ArrayList<>(drafts.length);
        for (DynamicObject draft : drafts) {
            Long id = draft.getLong("id");
            // 已生成计提单的底稿即标记（以便删除），其中失败的部分仍报错
            if (successMap.containsKey(id)) {
                draft.set(GENERATEBUSINESSDOC, Boolean.TRUE);
                marked.add(draft);
            }
            // A draft in both maps is marked and still reported, with the message from the fail
            // map.
            if (failMap.containsKey(id)) {
                addError(draft, failMap.get(id), ResManager.loadKDString("生成计提单失败。", "ProvisionBillOp_0", "taxc-tcvat"));
            } else if (!successMap.containsKey(id)) {
                // 无计提规则或计提金额为0（NTE-ZERO）时不生成计提单，也不标记底稿
                addError(draft, null, ResManager.loadKDString("没有满足条件的计提规则或计提金额为0，未生成计提单。", "ProvisionBillOp_3", "taxc-tcvat"));
            }
        }
        if (!marked.isEmpty()) {
            // Only the marked drafts are saved, so the flag is stored for them alone.
            SaveServiceHelper.save(marked.toArray(new DynamicObject[0]));
        }
    }

    private void deleteJtd(DynamicObject[] drafts) {
        List<DynamicObject> cleared = new ArrayList<>(drafts.length);
        for (DynamicObject draft : drafts) {
            Map<String, Object> param = new HashMap<>(4);
            // org.id is read through the org reference loaded in onPreparePropertys.
            param.put("taxorg", draft.getLong("org.id"));
            param.put("entitynumber", draft.getString("billno"));
            // The request list holds a single map, so each draft is a separate remote call, and
            // one draft failing does not stop the others.
            String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService",
                    "deleteTaxprovision", SerializationUtils.toJsonString(Collections.singletonList(param)));
            BaseResult data = SerializationUtils.fromJsonString(response, BaseResult.class);
            // Only an OK code clears the flag; any other code reports the service's message, or
            // the default text when that is blank.
            if (BaseResult.OK.equals(data.getCode())) {
                draft.set(GENERATEBUSINESSDOC, Boolean.FALSE);
                cleared.add(draft);
            } else {
                addError(draft, data.getMessage(), ResManager.loadKDString("删除计提单失败。", "ProvisionBillOp_1", "taxc-tcvat"));
            }
        }
        if (!cleared.isEmpty()) {
            SaveServiceHelper.save(cleared.toArray(new DynamicObject[0]));
        }
    }

    private void addError(DynamicObject draft, String message, String defaultMessage) {
        // A blank message, null included, falls back to the default text.
        String text = StringUtils.isBlank(message) ? defaultMessage : message;
        // The error is keyed by the draft's primary key, and its text puts the draft's bill number
        // before the message.
        getOperationResult().getAllErrorOrValidateInfo().add(new OperateErrorInfo(draft.getPkValue(), "Error",
                String.format(ResManager.loadKDString("编码:%1$s，%2$s", "ProvisionBillOp_2", "taxc-tcvat"), draft.getString("billno"), text)));
    }
}
