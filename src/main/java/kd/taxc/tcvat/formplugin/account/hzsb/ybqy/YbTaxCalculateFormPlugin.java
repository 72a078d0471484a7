/*
 * Builds and maintains a read-only grid of calculation rows for a summary tax draft. When the form
 * opens, afterCreateNewData runs. It reads the combo items of "projectname", maps each item value
 * to a displayed row number by rules that depend on the draft purpose, and fills "ybxm" and
 * "jzjtxm" from the draft's "tcvat_zlb_zzsybnsr_ybhz" records. It then locks every cell and
 * re-enables a fixed list of entry positions when the shared page-cache flag "edit" is "true".
 * propertyChanged sends each edited cell through FormulaService, using the same ancestor page
 * cache. It saves the results, recalculates draft risk info, pushes the values back through the
 * matching Zlb service, and marks "zlbChanged" in the parent cache.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.zlb.JtYbhzZlbCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @descripotion:测算页面
 */
public class YbTaxCalculateFormPlugin extends AbstractListPlugin {

    /**
     * Runs once when the form's data is created; builds "entryentity" only when a matching draft
     * record exists, otherwise the grid stays empty and the parent is not refreshed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The draft purpose from the show parameters decides the template type, which "nssb" or
        // "sjjt" branch maps rows, which cells are cleared and which positions become editable.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String draftPurpose = metaData.getDraftPurpose();
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftPurpose)) {
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }
        Object orgid = customParams.get("orgid");
        String hzfs = (String)customParams.get("hzfs");
        String declaretype = (String)customParams.get("declaretype");

        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // Only the presence of this template matters here; it is one of the three conditions for
        // specialType.
        DynamicObject templateObj = MultiDiTemplateHelper.getTemplateByConfig(MultiTableEnum.TSCOO1.getModelId(),
                "draft_zzsybnsr_ybhz_fjsffp", String.valueOf(orgid),
                DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz));
        //汇总方式与申报类型均为2且存在分配模板时，按分行处理
        boolean specialType = "2".equalsIgnoreCase(hzfs) && "2".equalsIgnoreCase(declaretype) && templateObj != null;

        // The edit flag is read from the grandparent's page cache when there are two ancestor
        // views, the same cache propertyChanged later uses for formulas, so both parts see one
        // shared state.
        IDataModel model = this.getModel();
        String edit = "";
        //下钻进入
        if(this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null)
        {
            edit = this.getView().getParentView().getParentView().getPageCache().get("edit");
        }else {
            //点击进入
            edit = this.getPageCache().get("edit");
        }

        //查询空白表类型
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid.toString(), templateType,
                (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), null);
        String id = "";
        // Without a draft record for the org and period nothing below runs.
        if (null != dyo) {
            Date startDate = DateUtils.stringToDate2((String) customParams.get("skssqq"));
            Date endDate = DateUtils.stringToDate2((String) customParams.get("skssqz"));
            DynamicObject template = TemplateUtilsOld.getTemplateObjectByConfig(templateType, orgid.toString(), startDate, endDate);

            id = dyo.getString("id");
            QFilter filter = new QFilter("sbbid", "=", id);
            // Loads every saved line of this draft; each carries its ewblxh key plus the two
            // amounts copied into the grid.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz"
                    , "ewblxh,ybxm,jzjtxm,org"
                    , new QFilter[]{filter});
            // Groups the lines by ewblxh as a string, so lookups below use the combo value text;
            // when a key repeats, only the first line is used.
            Map<String, List<DynamicObject>> group = genericObjects.stream().collect(Collectors.groupingBy(vo -> vo.getString("ewblxh")));
            // nssbOld is true for "nssb" drafts whose template is missing or numbered
            // "VAT_DRAFT_YBNSR_YBHZ_01"; it selects the old row layout and the old set of editable
            // positions.
            boolean nssbOld = "nssb".equalsIgnoreCase(draftPurpose) && ( template ==null || "VAT_DRAFT_YBNSR_YBHZ_01".equals(template.getString("number")));
            MainEntityType met = MetadataServiceHelper.getDataEntityType("tcvat_ybhz_tax_claculate");
            ComboProp prop = (ComboProp) met.findProperty("projectname");
            List<ValueMapItem> comboItems = prop.getComboItems();
            model.beginInit();
            // Each combo item of "projectname" may produce one grid row; value is the data key,
            // rowStr the label shown and row the sort and position number.
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                // Values containing "-" are skipped, so only plain integers reach parseInt; the
                // "-1" labels are made here from integer values instead.
                if (value.contains("-")) {
                    continue;
                }
                int row = Integer.parseInt(value);
                String rowStr = String.valueOf(row);

                // In the old "nssb" layout only values not above 31 pass the filter; 31 and 30
                // keep their row but get the labels "31-1" and "30-1".
                if ("nssb".equals(draftPurpose)) {
                        if(nssbOld){
                            if (( (row > 31) && (row<65) ) || row > 100 || ((row>31)&&(row<38))  || ((row>64)&&(row<138))) {
                                continue;
                            }
                            if(row==31){//农产品进项税额观测 31-1
                                rowStr = "31-1";
                            }else if(row==30){//农产品加计扣除观测 30-1
                                rowStr = "30-1";
                            } else if (row >= 138) { //加计扣除观测
                                row = row - 100;
                            } else if (row >= 60) { //合计，新模版-1
                                row = row - 1;
                            } else if (row >= 52) {
                                row = row - 3;
                            }else if (row >= 44) {//即征即退
                                row = row - 5;
                            }else if (row > 37) {//减征即退
                                row = row - 6;
                            }
                        }else {
                            // In the new "nssb" layout values 30, 31, 34–37, 65–111, 113–128 and
                            // 130–137 are dropped, and the rest are renumbered. For example, 45
                            // falls in the 44–51 band and becomes row 42, and 140 becomes 42 + 0 =
                            // 42 via the minus-98 rule.
                            if ((nssbOld && (( (row > 33) && (row<65) ) || row > 100)) || ((row>33)&&(row<38)) || ((row>64)&&(row<112)) || ((row>112)&&(row<129)) || ((row>129)&&(row<138)) || row==30 || row==31) {
                                continue;
                            }
                            //移位12 29
                            if(row == 112){
                                row = 12;
                            }else if(row == 129){
                                row = 29;
                            }
                            else if(row == 33){//农产品进项税额观测  31-1
                                rowStr = "31-1";
                                // Value 33 keeps row 33 but is relabelled "31-1" and looks up data
                                // and type under key "31"; value 32 is treated the same way with
                                // "30" below.
                                value="31";
                            }else if(row == 32){//农产品加计扣除观测  30-1
                                rowStr = "30-1";
                                value="30";
                            }
                            else if (row >= 138) { //加计扣除观测
                                row = row - 98;
                            }
                            else if (row >= 60) {
                                row = row + 1;
                            }else if (row >= 52) {
                                row = row - 1;
                            }else if (row >= 44) {//即征即退
                                row = row - 3;
                            }else if (row > 37) {//减征即退
                                row = row - 4;
                            }else if (row >= 28) {//境外预征
                                row = row + 2;
                            }
                            else if (row >= 12) { //主营业务收入 +1
                                row += 1;
                            }
                        }

                }else {
                    // For every other purpose, including "sjjt", values 35–37 and 65 are dropped.
                    if ( ((row>34)&&(row<38)) || row==65) {
                        continue;
                    }
                    // The order of the checks matters: 112 and 129 must be caught before the
                    // general 66+ rule. Example: 138 becomes 45, 70 becomes 41, 60 becomes 66, 55
                    // becomes 59, 40 becomes 41, 45 falls through to the 28+ rule and becomes 47,
                    // and 20 becomes 21.
                    if (row >= 138) { //加计扣除观测
                        row = row - 93;
                    }else if(row == 112){
                        //移位12
                        row = 12;
                    }else if(row == 129){
                        //移位29
                        row = 29;
                    }
                    else if (row >= 66) { //合计
                        row = row - 29;
                    }  else if (row >= 60) {
                        row = row + 6;
                    } else if (row >= 52) {
                        row = row + 4;
                    }else if (row >= 38 && row <= 43) {//即征即退
                        row = row+1;
                    }  else if (row >= 28) {//境外预征
                        row = row+2;
                    }  else if (row >= 12) { //主营业务收入 +1
                        row += 1;
                    }
                }

                //分行
                if(specialType){
                    int min = 0;//不显示行下线
                    int max = 0;//不显示行上限
                    if("nssb".equals(draftPurpose)){
                        min = 34;
                        max = 62;
                    }else if("sjjt".equals(draftPurpose)){
                        min = 39;
                        max = 67;
                    }
                    if(min<=row && row<=max ){
                        //隐藏行不处理
                        continue;
                    }else if(row > max ) {
                        //超出隐藏行的下标向前调整
                        row = row - (max - min) - 1;
                    }
                }

                // Every kept item gets a row with zero amounts first, so rows without a saved
                // draft line still show zeros.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("type", value, index);
                model.setValue("projectname", rowStr, index);
                model.setValue("row", row, index);
                model.setValue("ybxm", BigDecimal.ZERO, index);
                model.setValue("jzjtxm", BigDecimal.ZERO, index);

                // When a saved line exists, its ewblxh replaces type as an int and its amounts
                // overwrite the zeros.
                List<DynamicObject> dynamicObjects = group.get(value);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    DynamicObject dynamicObject = dynamicObjects.get(0);
                    model.setValue("type", dynamicObject.getInt("ewblxh"), index);
                    model.setValue("projectname", rowStr, index);
                    model.setValue("row", row, index);

                    model.setValue("ybxm", dynamicObject.getBigDecimal("ybxm"), index);
                    model.setValue("jzjtxm", dynamicObject.getBigDecimal("jzjtxm"), index);

                    // The clearing below runs only for rows backed by a saved line and uses the
                    // final row number. In "sjjt", rows 37, 38 and 71 lose ybxm; in both purposes,
                    // rows 12 and 29 lose jzjtxm.
                    if("sjjt".equals(draftPurpose)){
                        //清除规则不一样
                        if((row > 36) && (row<39) || row==71){
                            model.setValue("ybxm", null, index);
                        }
                        if(row==12 || row==29){//清除合计  12 29
                            model.setValue("jzjtxm", null, index);
                        }
                    }else if(!nssbOld && "nssb".equals(draftPurpose)){
                        if(row==66){
                            model.setValue("ybxm", null, index);
                        }
                        if(row==12 || row==29){//清除合计  12 29
                            model.setValue("jzjtxm", null, index);
                        }
                    }
                }
                // Locks both amount cells on every row; the calls after the sort re-enable
                // selected positions only when editing is allowed.
                getView().setEnable(Boolean.FALSE, index, new String[]{"ybxm", "jzjtxm"});
            }
            DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
            // Sorting by row makes the entry position follow the row order, so the integers passed
            // to setEnable below are positions in this sorted list, not combo values.
            entryentity.sort(Comparator.comparingInt(o -> o.getInt("row")));
            // The rows are filled between beginInit and endInit, so they load as initial data, and
            // updateView then redraws the sorted grid.
            model.endInit();
            getView().updateView("entryentity");

            // Editable positions differ between the old and new "nssb" layouts, and "sjjt" adds
            // its own list; with edit not "true" every cell stays locked.
            if ("true".equals(edit)) {
                if(nssbOld){
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 2, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 6, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 10, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 11, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,15, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 20, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 23, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 26, new String[]{"jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 29, new String[]{"ybxm", "jzjtxm"});
                }else{
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 2, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 6, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 10, new String[]{"ybxm", "jzjtxm"});
                    //增行
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 11, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 12, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 16, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 21, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 24, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 27, new String[]{"jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 28, new String[]{"ybxm"});
                    //增行
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 31, new String[]{"ybxm", "jzjtxm"});
                }
                // The "sjjt" list comes in addition to the common list above, whichever of the two
                // ran.
                if("sjjt".equals(draftPurpose)){
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 32, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 33, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 34, new String[]{"ybxm", "jzjtxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 38, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 39, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 43, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 44, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 45, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 47, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 48, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 52, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 53, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 54, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 55, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 57, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 58, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 62, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 63, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 64, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 65, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 67, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 68, new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE, 70, new String[]{"jzjtxm"});
                }else if ( !nssbOld) {
                    setEnable(specialType,draftPurpose,Boolean.TRUE,33,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,34,new String[]{"ybxm"});

                    setEnable(specialType,draftPurpose,Boolean.TRUE,38,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,39,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,40,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,42,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,43,new String[]{"ybxm"});

                    setEnable(specialType,draftPurpose,Boolean.TRUE,47,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,48,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,49,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,50,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,52,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,53,new String[]{"ybxm"});


                    setEnable(specialType,draftPurpose,Boolean.TRUE,57,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,58,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,59,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,60,new String[]{"ybxm"});


                    setEnable(specialType,draftPurpose,Boolean.TRUE,62,new String[]{"ybxm"});
                    setEnable(specialType,draftPurpose,Boolean.TRUE,63,new String[]{"ybxm"});

                    setEnable(specialType,draftPurpose,Boolean.TRUE,65,new String[]{"jzjtxm"});

                }
            }
            // 生成项目后刷新父页面
            if(null != this.getView().getParentView()) {
                this.getView().getParentView().addClientCallBack("0", Integer.valueOf(500));
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * 设置单元格可编辑，按照分行设置
     * */
    private void setEnable(boolean specialType ,String draftPurpose,Boolean enable, int index, String... keys) {
        // Without specialType the position is used as is; otherwise it is converted to the
        // shortened grid.
        if (!specialType) {
            //普通模板不分行
            getView().setEnable(enable, index, keys);
        }else {
            // These bounds are positions, one below the hidden row numbers in afterCreateNewData.
            // Positions inside the window get no call; later ones move back by 29, for example
            // "nssb" 65 to 36 and "sjjt" 70 to 41.
            int min = 0;//不显示行下线
            int max = 0;//不显示行上限
            if("nssb".equals(draftPurpose)){
                min = 33;
                max = 61;
            }else if("sjjt".equals(draftPurpose)){
                min = 38;
                max = 66;
            }
            if (index < min) {
                getView().setEnable(enable, index, keys);
            }else if(index > max ) {
                //超出隐藏部分行的下标减去（上限-下限）
                int i = index - (max - min) - 1;
                getView().setEnable(enable, i, keys);
            }
        }
    }

    /**
     * Fires when the user changes a cell; ybxm or jzjtxm edits are turned into a formula cell id
     * and recalculated through the shared ancestor cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        String orgid = (String) customParams.get("orgid");
        // The purpose is read from the "draftpurpose" custom parameter here, not through
        // DraftMetaDataDTO; it chooses the template type and the Zlb service.
        String draftpurpose = (String) customParams.get("draftpurpose");
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftpurpose)) {
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }
        String propertyName = e.getProperty().getName();//被改变字段
        // Only the first change in the set is handled; its row index locates the project label.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String ewblxh = (String) this.getModel().getValue("projectname", changeData.getRowIndex());
        // The label suffix is dropped so "31-1" addresses key "31", the same data key the row was
        // filled from.
        if (ewblxh.contains("-")) {
            ewblxh = ewblxh.substring(0, ewblxh.indexOf("-"));
        }
        //没会话cache,需查询后cal调用
        String cellId = "tcvat_zlb_zzsybnsr_ybhz" + "#" + ewblxh + "#" + propertyName;
        IFormView parentView = this.getView().getParentView();
        IFormView ppView = null;
        if(parentView != null) {
            ppView = parentView.getParentView();
        }
        // Uses the grandparent's cache when there is one, the same place the edit flag and
        // "draftId" come from; otherwise this form's own cache.
        IPageCache ppCache = this.getPageCache();
        if(ppView != null) {
            ppCache = ppView.getPageCache();
        }
        //缓存
        FormulaService.query(ppCache, templateType, orgid, startDate, endDate, false);
        // A cleared cell is passed as an empty string; the result maps every cell id the change
        // affects to its new value.
        Map<String, String> newData = FormulaService.cal(ppCache, cellId, newValue == null ? "" : newValue.toString());
        String draftId = ppCache.get("draftId");

        // The recalculated values are handed to DataSaveService under "tcvat_nsrxx".
        DataSaveService.mapToTable("tcvat_nsrxx", newData);

        /*更新草稿箱风险错误提醒*/
        DraftService draftService = new DraftService();
        // The draft's risk and error hints are recalculated with the same new values and cache,
        // keyed by the cached "draftId".
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgid, startDate, endDate, templateType, newData, ppCache);
        // Refreshing and then sending the form action shows the recalculated values in this grid.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());
        //回显至征流报
        if("sjjt".equals(draftpurpose)) {
            JtYbhzZlbCalculateService.updateSefpZlb(newData, orgid, startDate, endDate, (String)customParams.get("taxpayertype"));
        }
        else {
            YbhzZlbCalculateService.updateSefpZlb(newData, orgid, startDate, endDate, (String)customParams.get("taxpayertype"));
        }
        // The parent is told that the Zlb data changed by a "true" string in its page cache.
        if (parentView != null) {
            parentView.getPageCache().put("zlbChanged", Boolean.TRUE.toString());
        }
    }
}
