/*
 * Builds the parameters for a parent task that starts one draft-generation sub-task per declared
 * return that has no VAT_RTA draft yet. buildTaskParams works out the operating user and the
 * execution time, then calls querySuitNxx. querySuitNxx gets the org IDs the user may access,
 * loads declared zzsybnsr returns, and drops those already matched by a draft for the same org and
 * period. TaskMessageBuilder turns the remaining returns into sub-task maps, and doSetParams wraps
 * them with this parent's identifiers. When no return qualifies, an empty map comes back and no
 * sub-task is built.
 */
package kd.taxc.tcvat.business.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taskmonitor.AbstractTaskMonitor;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

import org.apache.commons.lang.StringUtils;

public class BatchRtaGenerateTask extends AbstractTaskMonitor {
    private static final Log logger = LogFactory.getLog(BatchRtaGenerateTask.class);
    /**
     * Shared by every call of querySuitNxx, which uses it only to look up the permitted org IDs.
     */
    private VatRtaService service = new VatRtaService();

    @Override
    public Map<String, Object> buildTaskParams(RequestContext requestContext, Map<String, Object> taskParamsMap) {
        logger.info("BatchRtaGenerateTask taskid:{}, params：{}", taskId, taskParamsMap);
        Map<String,Object> params = new HashMap<>();
        //用户id
        long userid = StringUtils.isNotEmpty((String) taskParamsMap.get("userid"))?Long.parseLong((String) taskParamsMap.get("userid")):requestContext.getCurrUserId();
        // Defaults to the moment of the call; a non-empty "executeTime" param replaces it with the
        // value parsed by DateUtils.
        Date executeTime = new Date();
        if(EmptyCheckUtils.isNotEmpty(taskParamsMap.get("executeTime"))){
            executeTime = DateUtils.stringToDate((String) taskParamsMap.get("executeTime"));
        }
        List<DynamicObject> nxxList = querySuitNxx(userid, executeTime);
        // An empty map here means no subTasks key, and "isSync" is left off the caller's map.
        if(CollectionUtils.isEmpty(nxxList)){
            return params;
        }
        logger.info("BatchRtaGenerateTask taskid:{}, nxx ids：{}", taskId, nxxList.stream().map(n->n.get("id")).collect(Collectors.toList()));
        List<Map<String,Object>> subTasks = new ArrayList<>();
        TaskMessageBuilder.buildSonRtaTaskMessage(nxxList, subTasks, userid); //组装子任务信息
        doSetParams(params, userid, subTasks);
        // Written into the caller's map, not the returned one, and only when sub-tasks exist.
        taskParamsMap.put("isSync", "1");
        return params;
    }

    /**
     * Fills the parent task map; taskId is this parent's own id, and subTasks carries the maps
     * built by TaskMessageBuilder.
     */
    private void doSetParams(Map<String, Object> params, long userid, List<Map<String, Object>> subTasks) {
        params.put("operater", userid);
        params.put("taskClassName", "kd.taxc.tcvat.business.task.BatchRtaGenerateTask");
        params.put("appid", "tcvat");
        params.put("taskdefineId", "4I4+FBKNZT5Y");//任务标识 固定写法
        params.put("taskName", "BatchRtaGenerateTask");
        params.put("businessParams", null);
        params.put("taskId", taskId);//父TASKID
        params.put("subTasks", subTasks); //子任务消息集合
        logger.info("主任务taskId:{};批量生成底稿参数：{}", taskId, params);
    }

    private List<DynamicObject> querySuitNxx(long userid, Date executeTime) {
        //获取有操作权限的纳税主体
        List<Long> orgIds = service.queryYbnsrOrgIdsWithPerm(userid,"tcvat","tcvat_rta_query");
        logger.info("BatchRtaGenerateTask taskid:{}, querySuitNxx org：{}",taskId,orgIds);
        DeclareMainTableQueryDto dto = new DeclareMainTableQueryDto();
        dto.setOrgIds(orgIds);
        // The day-truncated execution time, moved back one month by the helper, sets the sbsqz
        // filter.
        dto.setSbsqz(DateUtils.getMaxDateBeforeSomeMonth(DateUtils.trunc(executeTime), -1)); //上个月
        dto.setTypes(Collections.singletonList("zzsybnsr")); //一般纳税人
        dto.setDeclareStatus(Collections.singletonList("declared"));
        List<DynamicObject> nxxList = (List)DeclareMainServiceHelper.queryDeclareMainTable(null,dto).getData();
        logger.info("BatchRtaGenerateTask taskid:{}, querySuitNxx dto：{}",taskId,dto);
        logger.info("BatchRtaGenerateTask taskid:{}, querySuitNxx nxxList：{}",taskId,nxxList.stream().map(n->n.get("id")).collect(Collectors.toList()));
        // The same dto, with its org IDs and sbsqz, is reused for the draft query, so the
        // declared-return query must run before these setters change it.
        dto.setTypes(Collections.singletonList("VAT_RTA"));
        dto.setDeclareStatus(null); //包含已删除的,防止重复
        logger.info("BatchRtaGenerateTask taskid:{}, querySuitNxx dto：{}",taskId,dto);
        List<DynamicObject> rtaList = (List)DeclareMainServiceHelper.queryDraftMainTable(dto).getData();
        logger.info("BatchRtaGenerateTask taskid:{}, querySuitNxx rtaList：{}",taskId,rtaList.stream().map(n->n.get("id")).collect(Collectors.toList()));
        //剔除所有删除调底稿
        List<DynamicObject> collect = nxxList.stream().filter(n -> notGenerated(n, rtaList)).collect(Collectors.toList());
        logger.info("BatchRtaGenerateTask taskid:{}, querySuitNxx result：{}",taskId,collect);
        return collect;
    }

    /**
     * Matches on org.id, skssqq and skssqz together. For example, a return for org 100 covering
     * 2023-01-01 to 2023-01-31 is excluded if any draft has org 100 and those same two dates; the
     * same org with a different period is kept.
     */
    private boolean notGenerated(DynamicObject nxx, List<DynamicObject> rtaList) {
        if(CollectionUtils.isEmpty(rtaList)){
            return true;
        }
        Optional<DynamicObject> any = rtaList.stream().filter(r -> r.getLong("org.id") == nxx.getLong("org.id") && r.getDate("skssqq").equals(nxx.getDate("skssqq")) && r.getDate("skssqz").equals(nxx.getDate("skssqz"))).findAny();
        return !any.isPresent();
    }

    /**
     * No notification text is built for this task.
     */
    @Override
    public String buildNotification() {
        return null;
    }
}
