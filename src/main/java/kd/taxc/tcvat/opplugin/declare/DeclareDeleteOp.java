/*
 * Blocks deleting a declaration of type "zzsybnsr" while a refund calculation draft still
 * references it. onPreparePropertys asks for "type" to be loaded so the anonymous validator can
 * read it on each entity of a delete operation. The validator looks up a draft through JzjtService
 * by the declaration id and raises a fatal error naming that draft's billno, which stops that
 * entity's deletion.
 */
package kd.taxc.tcvat.opplugin.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

/**
 * description : 删除申报表前的校验逻辑
 */
public class DeclareDeleteOp extends AbstractOperationServicePlugIn {

    private JzjtService jzjtService = new JzjtService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds "type" to the loaded fields so data.getString("type") in the validator has a value
        // to read.
        e.getFieldKeys().add("type");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                if ("delete".equals(operateKey)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject data = dataEntity.getDataEntity();
                        long id = data.getLong("id");
                        String type = data.getString("type");
                        //仅删除增值税申报表的可能关联即征即退，其他申报都无
                        if ("zzsybnsr".equals(type)) {
                            // A non-null result means a draft references this declaration id; its
                            // billno is quoted in the error so the user knows which draft to
                            // delete first.
                            DynamicObject object = jzjtService.queryOneTsjsDraftBySbbId(id);
                            if (object != null) {
                                addFatalErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("删除失败。当前申报表已单据编码“%s ”即征即退退税计算底稿引用，请先删除“退税计算底稿”。", "DeclareDeleteOp_0", "taxc-tcvat"), object.getString("billno")));
                            }
                        }
                    }
                }
            }
        });


    }

}
