// Stand-in for the shared tax library's multi-column declaration data queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tpo;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;

public class MultiDeclareDataServiceHelper {

    /** The cells of the multi-column report with this id, whichever model's main table holds it. */
    public static TaxResult<DeclareResponseModel> queryDeclareDataById(Long id) {
        MultiTableEnum table = MultiTableEnum.getByReportId(id);
        if (table != null) {
            return DeclareDataServiceHelper.queryDeclareData(table.getModelId(), id);
        }
        return new TaxResult<>(false, ResManager.loadKDString("申报表不存在。", "MultiDeclareDataServiceHelper_0", "taxc-bdtaxr-common"), null);
    }
}
