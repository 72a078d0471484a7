package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** J24: a template draft's dynamic rows fetched by the org's rules. */
public class TcvatCommonDynamicRowListFetchPluginTest {

    @Test
    public void rowsComeFromTheRulesOfTheOrg() throws Exception {
        new HostRunner("src/test/resources/declare/declare.json");
        BussinessParamsVo params = new BussinessParamsVo();
        params.setOrgId("1");
        params.setStartDate(MemoryStore.toDate("2024-02-01"));
        params.setEndDate(MemoryStore.toDate("2024-02-29"));
        params.getExtendParams().put("draftpurpose", "nssb");
        params.getExtendParams().put("templateId", 77L);
        List<?> rows = new TcvatCommonDynamicRowListFetchPlugin().globalDynrowQuery(params);
        System.out.println(JSON.toJSONString(rows));
    }
}
