/*
 * Turns each declared return into one sub-task map for SingleRtaGenerateTask and appends it to the
 * caller's list, in the order of nxxList.
 */
package kd.taxc.tcvat.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskMessageBuilder {
    /**
     * 构造VAT_RTA(增值税申报底稿)生成任务消息
     * @param nxxList 已申报纳税主体申报信息
     * @param subTasks 父任务参数集合(存储子任务)
     * @param currUserId 任务执行人
     */
    public static void buildSonRtaTaskMessage(List<DynamicObject> nxxList, List<Map<String, Object>> subTasks, long currUserId){
        // An empty nxxList adds nothing, and earlier entries in subTasks are kept.
        for(DynamicObject nxx : nxxList){
            Map<String,Object> subTask = new HashMap<>();
            subTask.put("operater", currUserId);
            subTask.put("taskClassName", "kd.taxc.tcvat.business.task.SingleRtaGenerateTask");
            subTask.put("taskName","SingleRtaGenerateTask");
            subTask.put("appid", "tcvat");
            subTask.put("taskdefineId", "4I4+YDC77LGZ");//任务标识 固定写法
            // Values are stored as strings from getString, which matches SingleRtaGenerateTask
            // parsing startdate and enddate only when they are Strings.
            subTask.put("orgid",nxx.getString("org.id")); //主体
            subTask.put("startdate", nxx.getString("skssqq")); //税款所属期起
            subTask.put("enddate", nxx.getString("skssqz")); //税款所属期止
            // Each sub-task gets its own map, repeating the org and period along with appid.
            Map<String,Object> businessParams = new HashMap<>();
            businessParams.put("appid", "tcvat");
            businessParams.put("orgid", nxx.getString("org.id"));
            businessParams.put("startdate", nxx.getString("skssqq"));
            businessParams.put("enddate", nxx.getString("skssqz"));
            subTask.put("businessParams", businessParams);//子任务参数(用在任务监控中的注册入口参数map)
            subTasks.add(subTask);
        }
    }
}
