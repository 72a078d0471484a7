// Stand-in for the host platform's parameters of a form to show (kd.bos): form id, page ids, custom params, open style, close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private static final AtomicLong PAGE_IDS = new AtomicLong();

    private String formId;
    private String pageId = "page" + PAGE_IDS.incrementAndGet();
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String appId;
    private String serviceAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean showTitle = true;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The page of the main form this one was opened from; the form's own page at the top. */
    public String getRootPageId() {
        return rootPageId != null ? rootPageId : pageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public FormConfig getFormConfig() {
        FormConfig config = new FormConfig();
        config.setAppId(appId);
        return config;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }


    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * The flag is only stored and nothing in this stub reads it, so it changes nothing here,
     * unlike the platform, where it decides whether the shown form draws its title.
     */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The parameter as the host keeps it in the page cache (key "FormShowParameter"). */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        json.put("formId", formId);
        json.put("pageId", pageId);
        json.put("parentPageId", parentPageId);
        json.put("rootPageId", rootPageId);
        json.put("caption", caption);
        json.put("appId", appId);
        json.put("status", status == null ? null : status.name());
        JSONObject params = new JSONObject();
        for (Map.Entry<String, Object> e : customParams.entrySet()) {
            try {
                params.put(e.getKey(), JSON.parse(JSON.toJSONString(e.getValue())));
            } catch (RuntimeException ex) {
                params.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        json.put("customParams", params);
        return json.toJSONString();
    }

    public static FormShowParameter fromJsonString(String text) {
        FormShowParameter p = new FormShowParameter();
        if (text == null) {
            return p;
        }
        JSONObject json = JSONObject.parseObject(text);
        p.formId = json.getString("formId");
        p.pageId = json.getString("pageId");
        p.parentPageId = json.getString("parentPageId");
        p.rootPageId = json.getString("rootPageId");
        p.caption = json.getString("caption");
        p.appId = json.getString("appId");
        String status = json.getString("status");
        p.status = status == null ? null : OperationStatus.valueOf(status);
        JSONObject params = json.getJSONObject("customParams");
        if (params != null) {
            p.customParams.putAll(params);
        }
        return p;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }
}
