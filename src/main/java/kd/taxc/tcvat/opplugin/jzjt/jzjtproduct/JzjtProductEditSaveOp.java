/*
 * Checks saves of refund products. For each product it requires that the start date is not after
 * the end date and that a project is chosen. The organization must have a filing for that project
 * whose period covers the product's range, and no other product with the same organization and
 * number may overlap that range. The anonymous validator reads entities from e.getDataEntities()
 * by index i and reports errors on getDataEntities()[i], so both arrays are taken to be in the
 * same order. JzjtProductEditService supplies the filing query.
 */
package kd.taxc.tcvat.opplugin.jzjt.jzjtproduct;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.identification.output.jzjtproduct.JzjtProductEditService;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 即征即退产品编辑插件
 */
public class JzjtProductEditSaveOp extends AbstractOperationServicePlugIn {


    /**
     * Service used for the filing lookup; one instance serves every validation run of this plugin.
     */
    private JzjtProductEditService jzjtProductEditService = new JzjtProductEditService();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                if ("save".equals(operateKey)) {
                    //保存前校验
                    DynamicObject[] dataEntities = e.getDataEntities();
                    if (ArrayUtils.isNotEmpty(dataEntities)) {
                        for (int i = 0; i < dataEntities.length; i++) {
                            DynamicObject dyo = dataEntities[i];
                            Long orgid = dyo.getDynamicObject("orgid").getLong("id");
                            String number = dyo.getString("number");
                            Date startDate = dyo.getDate("startdate");
                            Date endDate = dyo.getDate("enddate");
                            //条件1：有效期开始时间不能晚于有效期截止时间
                            if(startDate.after(endDate)){
                                // after() is strict, so equal start and end dates pass; a start of
                                // day 20 with an end of day 10 fails here and skips every later
                                // check.
                                addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("有效期开始时间不能晚于有效期截止时间，请重新选择。", "JzjtProductEditSaveOp_0", "taxc-tcvat"));
                            }else{
                                //条件2：当前产品项目必须在有效期内
                                DynamicObject jzjtproject = dyo.getDynamicObject("jzjtproject");
                                if(null == jzjtproject ){
                                    // With no project chosen, the filing and duplicate checks are
                                    // skipped, since both depend on the project id or a valid
                                    // record.
                                    addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("请先选择“即征即退项目”。", "JzjtProductEditSaveOp_4", "taxc-tcvat"));
                                }else {
                                    // Filings for this organization and project, used both to test
                                    // that any exist and to test coverage of the product's range.
                                    DynamicObjectCollection fillingCollection = jzjtProductEditService.queryJzjtProject(orgid, jzjtproject.getLong("id"));
                                    if(CollectionUtils.isEmpty(fillingCollection)){
                                        // No return follows, so an empty result also produces the
                                        // coverage error below, because filtering nothing leaves
                                        // an empty list.
                                        addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("当期系统时间不存在有效的资格备案。", "JzjtProductEditSaveOp_2", "taxc-tcvat"));
                                    }
                                    // Keeps filings whose period bayxqq to bayxqz contains the
                                    // whole product range, bounds inclusive; a filing for January
                                    // to December covers a product for March to June, but not one
                                    // for March to the following January.
                                    List<DynamicObject> fillingList = fillingCollection.stream().filter(f -> !f.getDate("bayxqq").after(startDate) && !f.getDate("bayxqz").before(endDate)).collect(Collectors.toList());
                                    if(fillingList.size()==0)
                                        addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("即征即退产品有效期需在即征即退资格备案有效期内。", "JzjtProductEditSaveOp_3", "taxc-tcvat"));

                                    //条件3：不能同时存在有效期重叠的相同产品编码
                                    QFilter idFilter = new QFilter("id", "!=", dyo.getLong("id"));
                                    // Only products with the same organization and number can
                                    // clash; idFilter excludes the record being saved so a re-save
                                    // does not match itself.
                                    QFilter orgidFilter = new QFilter("orgid", "=", orgid);
                                    QFilter numberFilter = new QFilter("number", "=", number);

                                    // Matches another product whose range contains the new start
                                    // date or the new end date, or starts inside the new range,
                                    // bounds inclusive; existing days 1–10 and new days 10–20
                                    // clash on day 10.
                                    QFilter startDateFilter = new QFilter("startdate", "<=", startDate).and(new QFilter("enddate", ">=", startDate));
                                    QFilter endDateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">=", endDate));
                                    // Catches an existing range that lies wholly inside the new
                                    // one, such as days 12–15 within days 10–20, which neither
                                    // endpoint filter matches.
                                    QFilter innerDateFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
                                    // A single exists query joins the id, organization and number
                                    // filters with any one of the three date cases; any hit
                                    // reports a duplicate product number.
                                    if (QueryServiceHelper.exists("tcvat_jzjt_product", new QFilter[]{idFilter.and(orgidFilter).and(numberFilter).and(startDateFilter.or(endDateFilter).or(innerDateFilter))})) {
                                        addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("产品编码重复。", "JzjtProductEditSaveOp_1", "taxc-tcvat"));
                                    }
                                }
                            }
                        }

                    }

                }
            }
        });
    }


}
