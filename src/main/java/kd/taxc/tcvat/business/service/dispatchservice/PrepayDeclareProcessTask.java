/*
 * Scheduled job that runs the prepay declaration process once for each qualifying prepay project.
 * It resolves a tax period and a list of tax-organization ids from the job parameters. It then
 * queries tcvat_prepay_project_info for projects whose taxorg is in that list, whose status is C
 * and whose projectstatus is not close. Each project goes to one shared
 * PrepayDeclareProcessService, and all results are logged together at the end.
 */
package kd.taxc.tcvat.business.service.dispatchservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.task.helper.BatchGenerateTaskOrgQueryHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;

import org.apache.commons.beanutils.ConvertUtils;

public class PrepayDeclareProcessTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(PrepayDeclareProcessTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String orgId = (String) map.get("orgId");
        String startDateStr = (String) map.get("startDate");
        String endDateStr = (String) map.get("endDate");
        // The period defaults come from DateUtils and are replaced only when the map holds a
        // non-blank startDate or endDate string, so either end can be overridden on its own.
        Date startDate = DateUtils.getLastMinMonthDate();
        Date endDate = DateUtils.getLastMaxMonthDate();
        if (StringUtil.isNotBlank(startDateStr)) {
            startDate =  DateUtils.stringToDate((String) map.get("startDate"));
        }
        if (StringUtil.isNotBlank(endDateStr)) {
            endDate =   DateUtils.stringToDate((String) map.get("endDate"));
        }
        List<Long> orgIdList = new ArrayList<>(0);
        // With no orgId parameter the org list comes from BatchGenerateTaskOrgQueryHelper using
        // the same map; each returned string must parse as a long, or parseLong throws and the job
        // stops.
        if (StringUtil.isBlank(orgId)) {
            List<String> orgListStr = BatchGenerateTaskOrgQueryHelper.getOrgList(map);
            orgIdList = orgListStr.stream().map(Long::parseLong).collect(Collectors.toList());
        }else {
            // An explicit orgId is a comma-separated list, so "101,102" becomes [101, 102] after
            // conversion through commons-beanutils.
            String[] orgIds = orgId.split(",");
            orgIdList = Arrays.asList((Long[]) ConvertUtils.convert(orgIds, Long.class));
        }
        QFilter orgFilter = new QFilter("taxorg", "in", orgIdList);
        QFilter projectStatusFilter = new QFilter("projectstatus", "!=", "close");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection projectInfo = QueryServiceHelper.query("tcvat_prepay_project_info",
                "id,org,taxorg,name",
                new QFilter[]{orgFilter,statusFilter,projectStatusFilter});
        PrepayDeclareProcessService prepayDeclareProcessService = new PrepayDeclareProcessService();
        List<String> logs = new ArrayList<>();
        for (DynamicObject project : projectInfo) {
            // The DTO is keyed by the project's org and id, with the shared period and a null last
            // argument; taxorg is set afterwards from the same row.
            PrepayDeclareDTO prepayDeclareDTO = new PrepayDeclareDTO(project.getLong("org"), project.getLong("id"),
                    startDate, endDate, null);
            prepayDeclareDTO.setTaxorg(project.getLong("taxorg"));
            ApiResult apiResult = prepayDeclareProcessService.execute(prepayDeclareDTO);
            logs.add("MESSAGE: " + project.getString("id") + " result :" +  apiResult.getSuccess() + ": " + apiResult.getMessage());
        }
        // Results are buffered and written as one info entry; an exception from the service for
        // any project leaves the loop before this line, so no entry is written.
        logger.info(logs.toString());
    }
}
