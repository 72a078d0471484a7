package kd.taxc.tcvat.business.service.draft.calculate;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * getFetchList returns one grouped DataSet per draft entity, keyed by entity name.
 */
public interface CalculateStrategy {
    /**
     *
     * @param ybnsrDraftMetaDataEnum 底稿实体
     * @param extraFields 临时增加的字段
     * @return 查询结果
     */
    DataSet calculate(YbnsrDraftMetaDataEnum ybnsrDraftMetaDataEnum, Map<String, Object> extraFields);

    /**
     * 获取数据集
     * @return 数据集合
     */
    Map<String, DataSet> getFetchList();
}
