/*
 * Declaration-list delete operation bound to the model of MultiTableEnum.TSCOO1, using the
 * parent's delete flow with an empty businessDelete step.
 */
package kd.taxc.tcvat.opplugin.draft.zlb;

import java.util.List;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;

/**
 * 申报列表删除，无额外的业务删除逻辑
 */
public class ZlbDeclareListDeleteOp extends DeclareListDeleteOp {

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }


    @Override
    protected void businessDelete(List<Object> list) {

    }
}
