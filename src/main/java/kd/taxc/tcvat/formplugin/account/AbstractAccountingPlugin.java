/*
 * Base list plugin for ledger draft pages. afterCreateData reads the form's custom parameters,
 * shows or hides the accounting-org and business-dimension fields, and, when the needed ancestor
 * view exists, writes this draft page's details into that ancestor's page cache. markEditCell
 * hands cell locking to AbstractAccountService. buildHyperLinkClickParam fills a drill-through
 * parameter map, ending with a unique key prefix built by TaxDeclareHelper.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class AbstractAccountingPlugin extends AbstractListPlugin {
	public static final String PAGE_TAB = "tcvat_income_invoice_tab";
	/**
	 * Entry entity key returned by getEntityName unless a subclass overrides it; afterCreateData
	 * publishes it as "entryEntityName".
	 */
	public static final String DEFAULT_ENTRYENTITY_NAME = "entryentity";

	/**
	 * 按参数控制核算组织、业务维度的显示，并将草稿页面信息写入上级页面缓存
	 * @param pluginFeildExpandStr 插件扩展字段串
	 */
	public void afterCreateData(String pluginFeildExpandStr){
		String entityId = getView().getEntityId();
		String pluginName = DraftExportConstant.getClassName(entityId);
		IPageCache parentPageCache = null;
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String taxpayertype = (String)customParams.get("taxpayertype");
		// Taxpayer type "zzsybnsr" takes the cache from the great-grandparent view; any other type
		// takes it from the grandparent. If those ancestors are missing, parentPageCache stays
		// null and the cache block below is skipped.
		if(getView().getParentView()!=null && getView().getParentView().getParentView()!=null){
			if("zzsybnsr".equals(taxpayertype)){
				if(getView().getParentView().getParentView().getParentView()!=null){
					parentPageCache = getView().getParentView().getParentView().getParentView().getPageCache();
				}
			}else{
				parentPageCache = getView().getParentView().getParentView().getPageCache();
			}
		}
		String accountOrg = (String)customParams.get("accountorg");
		String businessdimension = (String)customParams.get("businessdimension");
		// A field shows only when its parameter is exactly the string "true", so a missing
		// parameter hides it.
		getView().setVisible("true".equals(accountOrg), new String[] { "accountorg" });
		getView().setVisible("true".equals(businessdimension), new String[] { "bizdimension" });
		if (parentPageCache != null) {
			parentPageCache.put("draftPageId", getView().getPageId());
			parentPageCache.put("entryEntityName", getEntityName());
			parentPageCache.put("pluginFeildExpandStr", pluginFeildExpandStr);
			parentPageCache.put("draftDataDtoPluginName", pluginName);// 插件名
			// This is "true" only when both the accounting-org and business-dimension flags are
			// "true"; otherwise it is "false".
			parentPageCache.put("isdimensiondraft", "true".equals(accountOrg) && "true".equals(businessdimension)? "true" : "false");// 是否维度拆分草稿
		}
	}
	
	/**
	 * 台帐基础字段分录标记为不可编辑
	 * @param model 表头数据
	 * @param dynamicRow 要标记的行数
	 * @param entryEntityName 父节点分录标识
	 */
	@Deprecated
	protected void markEditCell(IDataModel model, int dynamicRow,String entryEntityName){
		// Deprecated overload that passes the data model; the overload below locates cells by
		// unique key prefix and draft type instead.
		AbstractAccountService.markEditCell(model,getView(),dynamicRow,entryEntityName);
	}
	

	protected void markEditCell(String uniquekeyprefix, String dadraftType, int dynamicRow,String entryEntityName){
		AbstractAccountService.markEditCell(uniquekeyprefix,dadraftType,getView(),dynamicRow,entryEntityName);
	}

	
	/**
	 * 获取分录标识
	 * @return
	 */
	protected String getEntityName() {
		return DEFAULT_ENTRYENTITY_NAME;
	}

	/**
	 * 封装联查传参
	 * @param customParams 表单传参
	 * @param dynamicRow 当前行
	 * @param entryEntityName 字段标识后缀
	 */
	protected void buildHyperLinkClickParam(Map<String, Object> customParams, int dynamicRow,String entryEntityName){
		// Drill-through always requests final data, whatever status the caller put in the map.
		customParams.put("datastatus", DraftDynamicRowDTO.FINAL);
		// Field keys are the base name plus the suffix, e.g. "accountorg" + "1" reads
		// "accountorg1". An empty reference becomes "0"; otherwise the referenced object's "id" is
		// used.
		String accoutorg = null != getModel().getValue("accountorg"+entryEntityName, dynamicRow)
				?((DynamicObject)getModel().getValue("accountorg"+entryEntityName, dynamicRow)).getString("id"):"0";
		customParams.put("accountorg", accoutorg);
		Long ruleid = (Long)getModel().getValue("ruleid"+entryEntityName, dynamicRow);
		customParams.put("ruleid", String.valueOf(null == ruleid ? "0" : ruleid));
		String draftnumber = (String)customParams.getOrDefault("draftnumber","0");
		String orgid = (String)customParams.getOrDefault("orgid","0");
		// Only the first seven characters of skssqq (year and month, as "yyyy-MM") go into the key
		// prefix; a shorter value is used whole.
		String skssqq = (String)customParams.getOrDefault("skssqq","0");
		// A missing or blank business dimension id becomes "0" in the key prefix.
		String bizdimensionid = StringUtil.isBlank((String) customParams.get("bizdimensionid"))?"0":(String)customParams.get("bizdimensionid");
		// The prefix joins draft number, org id, period month, accounting org, business dimension
		// and rule id in that order, and is written back into customParams.
		customParams.put("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, orgid, skssqq.length() < 7 ? skssqq : skssqq.substring(0, 7), accoutorg,bizdimensionid,String.valueOf(ruleid)));
	}

}
