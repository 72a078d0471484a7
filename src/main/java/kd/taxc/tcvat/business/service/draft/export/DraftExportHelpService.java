/*
 * Builds the sheets for exporting a VAT summary-declaration draft into the dto's sheet map. The
 * map goes from a localized sheet name to an ordered list of TcvatDraftExportListDto blocks.
 * setDraftExportDto is the public entry. For the summary overview export it calls
 * getSvatOverviewTableVisibleTab, which reads draft purpose, taxpayer type and the extension
 * parameters to pick the tabs; each tab then gets its own builder. Every builder queries platform
 * entities by org and exact start and end dates, and turns combo codes into localized names
 * through entity metadata. It formats amounts as strings and appends blocks to the shared sheet
 * map from getSheetMap, marking each block after the first with an empty separator row. The
 * tax-calculation builder renumbers declaration row ids into overview row numbers through
 * setVatTaxCalOverviewExportDto and then specialHandleRow, and the share-table builder nests
 * secondary-branch rows into a tree before export.
 */
package kd.taxc.tcvat.business.service.draft.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.zlb.ZlbService;
import kd.taxc.tcvat.common.dto.BranchTaxDetailDto;
import kd.taxc.tcvat.common.dto.HeadOfficeTaxAllocationDto;
import kd.taxc.tcvat.common.dto.HoBranchAllocatedBasedataDto;
import kd.taxc.tcvat.common.dto.HoBranchAllocatedListDto;
import kd.taxc.tcvat.common.dto.SecondaryBranchAllocationRatioDto;
import kd.taxc.tcvat.common.dto.SencondaryBranchAllocationDto;
import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;
import kd.taxc.tcvat.common.dto.TcvatDraftExportListDto;
import kd.taxc.tcvat.common.dto.VatTaxAssignAprBasedataDto;
import kd.taxc.tcvat.common.dto.VatTaxAssignAprListDto;
import kd.taxc.tcvat.common.dto.VatTaxCalOverviewExportDto;
import kd.taxc.tcvat.common.dto.WithholdingParamDto;
import kd.taxc.tcvat.common.enums.TcvatDraftExportEnum;
import kd.taxc.tcvat.common.util.BigDecimalUtils;

/**
 * @Description 草稿导出数据处理
 **/
public class DraftExportHelpService {
    /**
     * 设置导出的数据dto
     *
     * @param tcvatDraftExportDto 导出dto
     * @param exportEnum          导出枚举
     */
    public static void setDraftExportDto(TcvatDraftExportDto tcvatDraftExportDto, TcvatDraftExportEnum exportEnum) {
        // Only the summary overview export fills sheets. Any other enum value replaces the sheet
        // map with an empty map, discarding whatever it held, while the summary path keeps an
        // existing map and creates one lazily.
        switch (exportEnum) {
            case TCVAT_ZLB_ZZSYBNSR_HZYB:
                svatOverviewTableSetExportDto(tcvatDraftExportDto);
                break;
            default:
                // 默认赋值
                tcvatDraftExportDto.setSheetMap(new HashMap<>(0));
        }
    }


    /**
     * 增值税汇总申报总览表数据处理
     *
     * @param tcvatDraftExportDto 导出dto
     */
    private static void svatOverviewTableSetExportDto(TcvatDraftExportDto tcvatDraftExportDto) {
        // The order of the checks below, not the order of this list, decides which builder runs
        // first. A key added twice, as taxassigntable can be, still runs its builder once because
        // each check is a contains test.
        List<String> svatOverviewTableVisibleTab = getSvatOverviewTableVisibleTab(tcvatDraftExportDto);
        if (svatOverviewTableVisibleTab.contains("taxcalculatetable")) {
            // 税额计算总览表
            setTaxCalOverviewTableSheetMap(tcvatDraftExportDto);
        }
        if (svatOverviewTableVisibleTab.contains("taxassigntable")) {
            // 税额分配总览表
            setTaxAssignOverviewTableSheetMap(tcvatDraftExportDto);
        }
        if (svatOverviewTableVisibleTab.contains("taxapportiontable")) {
            // 税额预征明细表
            setTaxApportionOverviewTableSheetMap(tcvatDraftExportDto);
        }
        if (svatOverviewTableVisibleTab.contains("taxapportiontable3")) {
            // 税额分摊表
            setTaxAmountAllocTable(tcvatDraftExportDto);
        }
        // This tab builds no sheet here; it only writes the flag "1" into the shared extension map
        // under exportFjsAssignTable.
        if (svatOverviewTableVisibleTab.contains("fjsfassigntable")) {
            // 附加税（费）分配总览表
            tcvatDraftExportDto.getExtendParamMap().put("exportFjsAssignTable", "1");
        }
    }

    /**
     * 获取增值税总览表 页签显示
     *
     * @param tcvatDraftExportDto 导出dto
     * @return 可显示的页签标识
     */
    private static List<String> getSvatOverviewTableVisibleTab(TcvatDraftExportDto tcvatDraftExportDto) {
        // Example: declareType "2", summaryway "2", purpose nssb and a taxpayer type other than
        // the two matched below gives [taxassigntable, fjsfassigntable, taxcalculatetable,
        // taxassigntable].
        List<String> result = new ArrayList<>(16);
        Map<String, Object> extendParamMap = tcvatDraftExportDto.getExtendParamMap();
        // declaretype与summaryway均为2时：展示税额分配总览表、附加税（费）分配总览表
        if ("2".equals(extendParamMap.get("declareType")) && "2".equals(extendParamMap.get("summaryway"))) {
            result.add("taxassigntable");
            result.add("fjsfassigntable");
        }
        // Any purpose other than "sjjt" takes the else branch, including values that are not
        // "nssb".
        if ("sjjt".equals(tcvatDraftExportDto.getDraftPurpose())) {
            // 税局集团：仅展示税额计算总览表
            result.add("taxcalculatetable");
        } else {
            // 国税
            // 预征总机构：税额计算总览表 + 税额预征明细表/税额分摊表（预征率为3时）
            // 汇总总机构：仅税额计算总览表
            // 其他：税额计算总览表 + 税额分配总览表
            result.add("taxcalculatetable");
            // For a pre-levy head office the tab choice depends on prelevyrate from the extension
            // map. It must be a String or null for the cast below to succeed.
            if ("zzsybnsr_yz_zjg".equals(tcvatDraftExportDto.getTaxpayerType())) {
                String prelevyrate = (String) extendParamMap.get("prelevyrate");
                // Rate "3" shows the share table (taxapportiontable3) instead of the pre-levy
                // detail table; any other value, including a missing one, shows the detail table.
                if ("3".equals(prelevyrate)) {
                    result.add("taxapportiontable3");
                } else {
                    result.add("taxapportiontable");
                }
            } else if ("zzsybnsr_hz_zjg".equals(tcvatDraftExportDto.getTaxpayerType())) {
                // Returns early with taxcalculatetable plus any tabs added by the
                // declareType/summaryway check above; this taxpayer type adds no further tab.
                return result;
            } else {
                result.add("taxassigntable");
            }
        }
        return result;
    }


    /**
     * 设置增值税申报表总览表数据
     *
     * @param tcvatDraftExportDto 导出数据dto
     */
    private static void setTaxCalOverviewTableSheetMap(TcvatDraftExportDto tcvatDraftExportDto) {
        // The org id is passed on as a String here, while the other builders read it as a long.
        String orgId = tcvatDraftExportDto.getOrgObject().getString("id");
        // Purpose "sjjt" reads the group-tax template type; every other purpose reads the default
        // summary template type.
        String templateType = "sjjt".equals(tcvatDraftExportDto.getDraftPurpose()) ? "draft_zzsybnsr_ybhz_sjjt" : "draft_zzsybnsr_ybhz";
        // 申报表对象
        DynamicObject draftObject = YbnsrService.queryYbnsr(orgId, templateType, DateUtils.format(tcvatDraftExportDto.getStartDate()), DateUtils.format(tcvatDraftExportDto.getEndDate()), null);
        // Sheets are keyed by the localized sheet name, so a builder adding to the same sheet must
        // use the same resource key to land in the same list.
        String sheetName = ResManager.loadKDString("税额计算总览表", "TcvatDraftPluginHelper_0", "taxc-tcvat");
        Map<String, List<TcvatDraftExportListDto>> sheetMap = getSheetMap(tcvatDraftExportDto);
        // The list is taken from the map if an earlier call created it. A new list is only stored
        // in the map at the end of this method, so an early exception leaves nothing registered.
        List<TcvatDraftExportListDto> tcvatDraftExportListDtoList = sheetMap.getOrDefault(sheetName, new ArrayList<>());
        // Without a declaration there is no data, so the sheet is still produced with one empty
        // block of the overview dto type.
        if (draftObject == null) {
            TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(new ArrayList<>(0), VatTaxCalOverviewExportDto.class);
            tcvatDraftExportDto.getSheetMap().put("taxcalculatetable", tcvatDraftExportListDtoList);
            tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
            sheetMap.put(sheetName, tcvatDraftExportListDtoList);
            return;
        }
        Map<String, Object> extendParamMap = tcvatDraftExportDto.getExtendParamMap();
        // The template may be null; the old-layout check below treats a null template the same as
        // the 1.0 template.
        DynamicObject template = TemplateUtilsOld.getTemplateObjectByConfig(templateType, orgId, tcvatDraftExportDto.getStartDate(), tcvatDraftExportDto.getEndDate());
        // Result rows are grouped by ewblxh, the declaration row number as a String. This matches
        // the String.valueOf(row) lookups in setVatTaxCalOverviewExportDto. Only the first row of
        // each group is used below.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz", "ewblxh,ybxm,jzjtxm,org", new QFilter[]{new QFilter("sbbid", "=", draftObject.getString("id"))});
        Map<String, List<DynamicObject>> genericGroupMap = genericObjects.stream().collect(Collectors.groupingBy(o -> o.getString("ewblxh")));
        // 国税并且模板为空或为1.0
        boolean isOldNssb = "nssb".equalsIgnoreCase(tcvatDraftExportDto.getDraftPurpose()) && (template == null || "VAT_DRAFT_YBNSR_YBHZ_01".equals(template.getString("number")));
        // 总览表行数
        MainEntityType met = MetadataServiceHelper.getDataEntityType("tcvat_ybhz_tax_claculate");
        // The projectname combo lists one option per declaration row id. Options whose value
        // contains "-", such as "31-1", carry alternate names for summary rows and are not rows
        // themselves.
        ComboProp projectNameProp = (ComboProp) met.findProperty("projectname");
        // Collectors.toMap throws IllegalStateException if two options share a value. The
        // resulting HashMap iterates in no fixed order, which is why the list is sorted at the
        // end.
        Map<String, String> projectComboItemMap = projectNameProp.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v.getName().getLocaleValue()));
        // declaretype与summaryway均为2时，需特殊处理行次（见specialHandleRow）
        boolean specialType = "2".equals(extendParamMap.get("declareType")) && "2".equals(extendParamMap.get("summaryway"));
        // 项目值映射中文名称
        ComboProp typeProp = (ComboProp) met.findProperty("type");
        // The type combo is keyed by the same row ids, so typeComboItemMap.get(id) gives the
        // category shown for that row.
        Map<String, String> typeComboItemMap = typeProp.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v.getName().getLocaleValue()));
        List<VatTaxCalOverviewExportDto> vatTaxCalOverviewExportList = new ArrayList<>(16);
        // Each remaining option yields at most one overview line. An option can be dropped when
        // the row mapping or specialHandleRow clears its row number.
        for (Map.Entry<String, String> projectComboItemEntry : projectComboItemMap.entrySet()) {
            if (projectComboItemEntry.getKey().contains("-")) {
                // id-序号形式， 说明是总览行
                continue;
            }
            // Both amount columns start as formatted zero, so a visible row without result data
            // still shows zeros instead of blanks.
            VatTaxCalOverviewExportDto vatTaxCalOverviewExportDto = new VatTaxCalOverviewExportDto(
                    typeComboItemMap.get(projectComboItemEntry.getKey()),
                    projectComboItemEntry.getValue(),
                    projectComboItemEntry.getKey(),
                    // 列默认值
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(BigDecimal.ZERO),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(BigDecimal.ZERO)
            );
            // The key is parsed as an int, so every combo value without "-" must be numeric. The
            // returned list can come from another row than the key, as for rows 32 and 33 in the
            // new layout.
            List<DynamicObject> genericObjectList = setVatTaxCalOverviewExportDto(Integer.parseInt(projectComboItemEntry.getKey()), tcvatDraftExportDto.getDraftPurpose(), isOldNssb, projectComboItemMap, typeComboItemMap, vatTaxCalOverviewExportDto, genericGroupMap);
            // 特殊处理行
            specialHandleRow(vatTaxCalOverviewExportDto, specialType, tcvatDraftExportDto.getDraftPurpose());
            // Both null, set by the row mapping, and "", set by specialHandleRow, mean the row is
            // hidden.
            if (StringUtil.isEmpty(vatTaxCalOverviewExportDto.getRow())) {
                continue;
            }
            vatTaxCalOverviewExportList.add(vatTaxCalOverviewExportDto);
            // A visible row with no result data is kept with its zero defaults.
            if (CollectionUtils.isEmpty(genericObjectList)) {
                continue;
            }
            // 申报表结果表
            DynamicObject genericObject = genericObjectList.get(0);
            // The category is re-read from the source row's ewblxh, so a row fed from another
            // row's data, such as 33 fed from 31, shows that row's category.
            vatTaxCalOverviewExportDto.setType(typeComboItemMap.get(genericObject.getString("ewblxh")));
            vatTaxCalOverviewExportDto.setGeneralProject(BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("ybxm")));
            vatTaxCalOverviewExportDto.setImmediateReturnProject(BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("jzjtxm")));
            // 部分行次的金额列不显示
            int row = Integer.parseInt(vatTaxCalOverviewExportDto.getRow());
            if ("sjjt".equals(tcvatDraftExportDto.getDraftPurpose())) {
                // 税局集团
                if ((row > 36 && row < 39) || row == 71) {
                    vatTaxCalOverviewExportDto.setGeneralProject("");
                }
                if (row == 12 || row == 29) {
                    vatTaxCalOverviewExportDto.setImmediateReturnProject("");
                }
            } else {
                // Only the new national-tax layout blanks cells; the old layout keeps both columns
                // on every row.
                if (!isOldNssb && "nssb".equals(tcvatDraftExportDto.getDraftPurpose())) {
                    // 国税新版
                    if (row == 66) {
                        vatTaxCalOverviewExportDto.setGeneralProject("");
                    }
                    if (row == 12 || row == 29) {
                        vatTaxCalOverviewExportDto.setImmediateReturnProject("");
                    }
                }
            }
        }
        // The sort parses each row back to an Integer; the row check above guarantees every kept
        // row is non-empty. Sorting fixes the arbitrary order of the combo map.
        vatTaxCalOverviewExportList = vatTaxCalOverviewExportList.stream().sorted(Comparator.comparing(o -> Integer.valueOf(o.getRow()))).collect(Collectors.toList());
        TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(vatTaxCalOverviewExportList, VatTaxCalOverviewExportDto.class);
        // The block gets a separator row only when an earlier block, such as the empty one from
        // another call, is already on this sheet.
        if (!tcvatDraftExportListDtoList.isEmpty()) {
            tcvatDraftExportListDto.setEmptyRow(1);
        }
        tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
        sheetMap.put(sheetName, tcvatDraftExportListDtoList);
    }

    /**
     * 设置增值税分配总览表
     *
     * @param tcvatDraftExportDto 导出数据dto
     */
    private static void setTaxAssignOverviewTableSheetMap(TcvatDraftExportDto tcvatDraftExportDto) {
        // The org id is read as a long here because the filters below compare it with numeric org
        // fields.
        long orgId = tcvatDraftExportDto.getOrgObject().getLong("id");
        // The filter selects a published (status "2") VAT org group containing this org. The group
        // must take effect on or before the period start and have no invalid date or one on or
        // after the period end, so it covers the whole period.
        QFilter orgGroupFilter = new QFilter("status", "=", "2")
                .and("orgrow.orgid", "=", orgId)
                .and("taxtype", "=", "zzs")
                .and("effectdate", "<=", tcvatDraftExportDto.getStartDate())
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", tcvatDraftExportDto.getEndDate()));
        // queryOne takes a single matching group; its two allocation-mode codes decide column
        // hiding further down.
        DynamicObject orgGroup = QueryServiceHelper.queryOne("tctb_org_group_latest", "fpxssrfw,ybtsehffs,ybtsejsfs,zfjgsefpfs", new QFilter[]{orgGroupFilter});
        // Without a valid group no sheet is created at all, not even an empty one.
        if (orgGroup == null) {
            return;
        }
        // All three entity reads below match the period exactly on start and end date, so records
        // from a different period split are not picked up.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId).and("startdate", "=", tcvatDraftExportDto.getStartDate()).and("enddate", "=", tcvatDraftExportDto.getEndDate())};
        // Exactly "nssb" reads the national-tax totals; every other purpose reads the _jt entity.
        // The same choice is repeated for the other two entities below.
        String hjMetaId = "nssb".equals(tcvatDraftExportDto.getDraftPurpose()) ? "tcvat_ybhz_zlb_hjb" : "tcvat_ybhz_zlb_hjb_jt";
        // 获取合计单据
        DynamicObject hjObject = QueryServiceHelper.queryOne(hjMetaId, "id,fpxssrhj,ybtsehj,jxsjdksehj,jzsehj,ybhwjlwsehj,ybhwjlwsehjjzjt,ysfwsehj,ysfwsehjjzjt,org,startdate,enddate", filters);
        Map<String, List<TcvatDraftExportListDto>> sheetMap = getSheetMap(tcvatDraftExportDto);
        String sheetName = ResManager.loadKDString("税额分配总览表", "TcvatDraftPluginHelper_2", "taxc-tcvat");
        List<TcvatDraftExportListDto> tcvatDraftExportListDtoList = sheetMap.getOrDefault(sheetName, new ArrayList<>());
        // The first block is a single row of totals; when totals are missing the sheet starts with
        // the allocation rows instead.
        if (hjObject != null) {
            VatTaxAssignAprBasedataDto vatTaxAssignAprBasedataDto = new VatTaxAssignAprBasedataDto(
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("fpxssrhj")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("ybtsehj")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("jxsjdksehj")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("jzsehj")));
            // This block sets no empty row because it is always the first block added by this
            // method.
            tcvatDraftExportListDtoList.add(new TcvatDraftExportListDto(Collections.singletonList(vatTaxAssignAprBasedataDto), VatTaxAssignAprBasedataDto.class));
        }
        // The allocation rows are loaded with BusinessDataServiceHelper.load rather than queried,
        // but only the listed fields are read.
        String genericMetaId = "nssb".equals(tcvatDraftExportDto.getDraftPurpose()) ? "tcvat_ybhz_zlb_sehf" : "tcvat_ybhz_zlb_sehf_jt";
        // 获取税额分配单据
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(genericMetaId, "id,suborg,jzjt,type,taxmethod,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx", filters);
        // The three combo maps turn stored codes into localized names; a code with no combo option
        // comes out as null in the export.
        Map<String, String> categroyMap = getComboItemMap("tcvat_ybhz_tax_assign", "type");
        Map<String, String> collectMehodMap = getComboItemMap("tcvat_ybhz_tax_assign", "taxmethod");
        Map<String, String> immediateReturnMap = getComboItemMap("tcvat_ybhz_tax_assign", "jzjt");
        List<VatTaxAssignAprListDto> vatTaxCalOverviewExportList = new ArrayList<>(genericObjects.length);
        // Rows are exported in the order the loader returns them; no sort is applied here.
        for (DynamicObject genericObject : genericObjects) {
            vatTaxCalOverviewExportList.add(new VatTaxAssignAprListDto(
                    categroyMap.get(genericObject.getString("type")),
                    collectMehodMap.get(genericObject.getString("taxmethod")),
                    immediateReturnMap.get(genericObject.getString("jzjt")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("amount")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("taxamount")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("dktaxamount")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("ynse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("jzse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(genericObject.getBigDecimal("ybtse"))
            ));
        }
        // An empty allocation result adds no block, and the later blocks then count only the
        // blocks actually present for their separator row.
        if (!vatTaxCalOverviewExportList.isEmpty()) {
            TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(vatTaxCalOverviewExportList, VatTaxAssignAprListDto.class);
            // The separator row is set only if a block, normally the totals row, already precedes
            // this one.
            tcvatDraftExportListDto.setEmptyRow(tcvatDraftExportListDtoList.size() > 0 ? 1 : 0);
            // When the group uses allocation mode "4" together with calculation mode "1", columns
            // 4 to 8 of this block are hidden. The indexes refer to the columns of
            // VatTaxAssignAprListDto as the export writer counts them.
            if ("4".equals(orgGroup.getString("zfjgsefpfs"))
                    && "1".equals(orgGroup.getString("ybtsejsfs"))) {
                tcvatDraftExportListDto.getHiddenColumnIndexes().addAll(Arrays.asList(4, 5, 6, 7, 8));
            }
            tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
        }
        // A second single-row block from the same totals record holds the goods/labour and service
        // tax totals, each split into general and immediate-refund parts.
        if (hjObject != null) {
            HoBranchAllocatedBasedataDto hoBranchAllocatedBasedataDto = new HoBranchAllocatedBasedataDto(
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("ybhwjlwsehj")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("ybhwjlwsehjjzjt")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("ysfwsehj")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(hjObject.getBigDecimal("ysfwsehjjzjt")));
            TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(Collections.singletonList(hoBranchAllocatedBasedataDto), HoBranchAllocatedBasedataDto.class);
            tcvatDraftExportListDto.setEmptyRow(tcvatDraftExportListDtoList.size() > 0 ? 1 : 0);
            tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
        }
        // The institution allocation entity follows the same national-tax versus _jt choice as the
        // two entities above.
        String assignMetaId = "nssb".equals(tcvatDraftExportDto.getDraftPurpose()) ? "tcvat_ybhz_zlb_jgfpb" : "tcvat_ybhz_zlb_jgfpb_jt";
        DynamicObject[] assignCollection = BusinessDataServiceHelper.load(assignMetaId, "iid,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx", filters);
        List<HoBranchAllocatedListDto> hoBranchAllocatedList = new ArrayList<>(assignCollection.length);
        // Branch details come from bastax_taxorg records keyed by suborg.id. Each suborg must have
        // such a record, because the lookup result is dereferenced below without a null check.
        Map<Long, DynamicObject> taxOrgMap = getTaxOrgMap(Arrays.stream(assignCollection).map(p -> p.getLong("suborg.id")).collect(Collectors.toSet()), "id,org.number,taxpayer");
        for (DynamicObject assignObject : assignCollection) {
            // Ratio columns are formatted with eight decimals and amount columns with two.
            DynamicObject taxOrgObject = taxOrgMap.get(assignObject.getLong("suborg.id"));
            hoBranchAllocatedList.add(new HoBranchAllocatedListDto(
                    taxOrgObject.getString("org.number"),
                    taxOrgObject.getString("taxpayer"),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("xssr")),
                    BigDecimalUtils.thousandPlaceWithEightScaleFormat(assignObject.getBigDecimal("fpbl")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("fpse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("jzjtxssr")),
                    BigDecimalUtils.thousandPlaceWithEightScaleFormat(assignObject.getBigDecimal("jzjtfpbl")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("jzjtfpse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("ysfwxssr")),
                    BigDecimalUtils.thousandPlaceWithEightScaleFormat(assignObject.getBigDecimal("ysfwfpbl")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("ysfwfpse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("ysfwjzjtxssr")),
                    BigDecimalUtils.thousandPlaceWithEightScaleFormat(assignObject.getBigDecimal("ysfwjzjtfpbl")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(assignObject.getBigDecimal("ysfwjzjtfpse"))
            ));
        }
        // The branch block is added only when rows exist and gets a separator whenever earlier
        // blocks are present.
        if (!hoBranchAllocatedList.isEmpty()) {
            TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(hoBranchAllocatedList, HoBranchAllocatedListDto.class);
            tcvatDraftExportListDto.setEmptyRow(tcvatDraftExportListDtoList.size() > 0 ? 1 : 0);
            tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
        }
        // The list is stored only here, so when none of the three sources has data the sheet is
        // still registered, with an empty list.
        sheetMap.put(sheetName, tcvatDraftExportListDtoList);
    }

    /**
     * 设置增值税预征明细表
     *
     * @param tcvatDraftExportDto 导出数据dto
     */
    private static void setTaxApportionOverviewTableSheetMap(TcvatDraftExportDto tcvatDraftExportDto) {
        // 获取政策确认单
        DynamicObject policyConfirmObject = getPolicyConfirm(tcvatDraftExportDto);
        // Without a policy confirmation no sheet is registered for the pre-levy detail table.
        if (policyConfirmObject == null) {
            return;
        }
        Map<String, List<TcvatDraftExportListDto>> sheetMap = getSheetMap(tcvatDraftExportDto);
        String sheetName = ResManager.loadKDString("税额预征明细表", "TcvatDraftPluginHelper_3", "taxc-tcvat");
        List<TcvatDraftExportListDto> tcvatDraftExportListDtoList = sheetMap.getOrDefault(sheetName, new ArrayList<>());
        // Unlike the other builders, this one registers the list before filling it, so blocks
        // added afterwards appear without another put.
        sheetMap.put(sheetName, tcvatDraftExportListDtoList);
        long orgId = tcvatDraftExportDto.getOrgObject().getLong("id");
        Date startDate = tcvatDraftExportDto.getStartDate();
        Date endDate = tcvatDraftExportDto.getEndDate();
        // The pre-levy rate shown and used for column hiding comes from the policy confirmation,
        // not from the extension map value that chose this tab.
        String preLevyRate = policyConfirmObject.getString("prelevyrate");
        List<Integer> hiddenColumnIndexes;
        // Rate "1" hides columns 3 to 5 of the pre-levy parameter block; any other rate hides
        // column 2 instead.
        if ("1".equals(preLevyRate)) {
            hiddenColumnIndexes = Stream.of(3, 4, 5).collect(Collectors.toList());
        } else {
            hiddenColumnIndexes = Stream.of(2).collect(Collectors.toList());
        }
        // FormulaService returns the calculated declaration values keyed as entity#row#field,
        // which is the form of the keys read below.
        Map<String, String> dataMap = FormulaService.query(new PageCache(""), "draft_zzsybnsr_ybhz", String.valueOf(orgId), DateUtils.format(startDate), DateUtils.format(endDate), false);
        // The tax payable total combines the general and immediate-refund values of declaration
        // row 29.
        BigDecimal ynsehj = ZlbService.calcTotalAmount(dataMap, "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm");
        // A blank or missing value for row 5 counts as zero, so the sum below never sees a blank
        // string.
        BigDecimal ybxm = StringUtil.isNotBlank(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) ? BigDecimalUtil.toBigDecimal(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) : BigDecimal.ZERO;
        BigDecimal jzjtxm = StringUtil.isNotBlank(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) ? BigDecimalUtil.toBigDecimal(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) : BigDecimal.ZERO;
        // 第5行一般项目与即征即退项目合计
        BigDecimal zlbAmount = BigDecimalUtil.addObject(ybxm, jzjtxm);
        // 获取当前细目明细
        DynamicObject currentDetailParam = QueryServiceHelper.queryOne("tcvat_ybhz_yz_taxrate_det", "zjgsqqbljxse,zjgdqqbljxse", new QFilter[]{new QFilter("org", "=", orgId).and("startdate", "=", startDate).and("enddate", "=", endDate)});
        // A missing detail record gives zero for both prior cumulative amounts.
        BigDecimal zjgsqqbljxse = currentDetailParam != null ? currentDetailParam.getBigDecimal("zjgsqqbljxse") : BigDecimal.ZERO;
        BigDecimal zjgdqqbljxse = currentDetailParam != null ? currentDetailParam.getBigDecimal("zjgdqqbljxse") : BigDecimal.ZERO;
        // This combo map turns the rate code into its localized name for the first column of the
        // parameter block.
        Map<String, String> preLevyRateMap = getComboItemMap("tcvat_ybhz_tax_apportion", "prelevyrate");


        //预征信息
        TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto<WithholdingParamDto>(Collections.singletonList(new WithholdingParamDto(
                preLevyRateMap.get(preLevyRate),
                BigDecimalUtils.thousandPlaceWithFourScaleFormat(policyConfirmObject.getBigDecimal("fixedratio").multiply(new BigDecimal(100))) + '%',
                BigDecimalUtils.thousandPlaceWithTwoScaleFormat(ynsehj),
                BigDecimalUtils.thousandPlaceWithTwoScaleFormat(zjgsqqbljxse),
                BigDecimalUtils.thousandPlaceWithTwoScaleFormat(zlbAmount),
                BigDecimalUtils.thousandPlaceWithTwoScaleFormat(zjgdqqbljxse))), WithholdingParamDto.class);

        // The parameter block holds one row. fixedratio is multiplied by 100 and written with four
        // decimals plus a trailing '%', so a stored 0.0125 appears as 1.25 with four decimal
        // places and '%'.
        tcvatDraftExportListDto.setHiddenColumnIndexes(hiddenColumnIndexes);
        // This first block of the sheet gets no separator row.
        tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);

        Map<String, String> declareModeMap = getComboItemMap("tcvat_ybhz_tax_apportion", "declaretype");
        // The issuesbb combo is looked up with Boolean.toString() below, so its options are
        // expected to be keyed "true" and "false".
        Map<String, String> generateDeclareTableMap = getComboItemMap("tcvat_ybhz_tax_apportion", "issuesbb");
        // Each entry row of the policy confirmation pairs an assigned org with its flag for
        // generating a declaration.
        DynamicObjectCollection issuesbbCollection = QueryServiceHelper.query("tcvat_ybhz_policy_confirm",
                "hzentryentity.assignorg as assignorg,hzentryentity.issuesbb as issuesbb",
                new QFilter[]{new QFilter("id", "=", policyConfirmObject.get("id"))});
        // Keys are assignorg values as Strings. Two entries with the same org make toMap throw
        // IllegalStateException.
        Map<String, Boolean> issuesbbMap = issuesbbCollection.stream().collect(Collectors.toMap(k -> k.getString("assignorg"), v -> v.getBoolean("issuesbb")));

        // One apportion-bill row per branch for the exact period forms the branch detail block.
        DynamicObjectCollection dataCollection = QueryServiceHelper.query("tcvat_zlb_apportbill",
                "id,org.id,suborg,declaretype,dqxse,ljxse,jsbl,ynse",
                new QFilter[]{new QFilter("org", "=", orgId).and("startdate", "=", startDate).and("enddate", "=", endDate)});
        // Tax orgs are resolved by suborg, so each row shows its own branch.
        Map<Long, DynamicObject> taxOrgMap = getTaxOrgMap(dataCollection.stream().map(p -> p.getLong("suborg")).collect(Collectors.toSet()), "id,org.number,taxpayer");

        // Rows keep the query's return order because no sort field is passed to this query.
        List<BranchTaxDetailDto> branchTaxDetails = dataCollection.stream().map(p -> {
            // Each suborg must resolve to a bastax_taxorg record, since its number and taxpayer
            // are read without a null check.
            DynamicObject taxOrgObject = taxOrgMap.get(p.getLong("suborg"));
            // A suborg missing from the policy entries defaults to false, so it shows the name of
            // the "false" option.
            String generateDeclareTable = generateDeclareTableMap.get(issuesbbMap.getOrDefault(p.getString("suborg"), false).toString());
            String declareType = p.getString("declaretype");
            String pretaxRatio;
            // prelevyrate为1且declaretype为2时，预征比例显示为——
            if ("1".equals(policyConfirmObject.getString("prelevyrate")) && "2".equals(declareType)) {
                pretaxRatio = "——";
            } else {
                // The ratio is rounded half-up to ten decimals and printed plainly without
                // grouping. For example, 0.123456789012 becomes 0.1234567890.
                pretaxRatio = p.getBigDecimal("jsbl").setScale(10, RoundingMode.HALF_UP).toPlainString();
            }
            // Amounts in this block are rounded half-up to two decimals and written with
            // toPlainString, so they carry no thousand separators, unlike the helper-formatted
            // blocks.
            return new BranchTaxDetailDto(taxOrgObject.getString("org.number"),
                    taxOrgObject.getString("taxpayer"),
                    declareModeMap.get(declareType),
                    generateDeclareTable,
                    p.getBigDecimal("dqxse").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    p.getBigDecimal("ljxse").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    pretaxRatio,
                    p.getBigDecimal("ynse").setScale(2, RoundingMode.HALF_UP).toPlainString());
        }).collect(Collectors.toList());
        // The separator row is always set because the parameter block is always added first.
        TcvatDraftExportListDto tcvatDraftExportListDto1 = new TcvatDraftExportListDto(branchTaxDetails, BranchTaxDetailDto.class);
        tcvatDraftExportListDto1.setEmptyRow(1);
        // Rate "1" also hides column 5 of the branch block, which holds the pre-levy ratio.
        if ("1".equals(preLevyRate)) {
            tcvatDraftExportListDto1.setHiddenColumnIndexes(Collections.singletonList(5));
        }
        tcvatDraftExportListDtoList.add(tcvatDraftExportListDto1);
    }

    /**
     * 设置增值税分摊表
     *
     * @param tcvatDraftExportDto 导出数据dto
     */
    private static void setTaxAmountAllocTable(TcvatDraftExportDto tcvatDraftExportDto) {
        // The share-table sheet is registered at once, so it exists even when all three sources
        // below are empty.
        Map<String, List<TcvatDraftExportListDto>> sheetMap = getSheetMap(tcvatDraftExportDto);
        String sheetName = ResManager.loadKDString("税额分摊表", "TcvatDraftPluginHelper_4", "taxc-tcvat");
        List<TcvatDraftExportListDto> tcvatDraftExportListDtoList = sheetMap.getOrDefault(sheetName, new ArrayList<>());
        sheetMap.put(sheetName, tcvatDraftExportListDtoList);
        long orgId = tcvatDraftExportDto.getOrgObject().getLong("id");
        Date startDate = tcvatDraftExportDto.getStartDate();
        Date endDate = tcvatDraftExportDto.getEndDate();
        // All three reads use the same org and exact period filter.
        QFilter filter = new QFilter("org", "=", orgId).and("startdate", "=", startDate).and("enddate", "=", endDate);
        // The share-ratio record supplies one summary row; when it is absent the sheet starts with
        // the allocation block.
        DynamicObject fpblObject = QueryServiceHelper.queryOne("tcvat_zlb_yz_share_ratio", "ynse,ysxse,fpbl", new QFilter[]{filter});
        if (fpblObject != null) {
            // fpbl is multiplied by 100 and formatted with six decimals, so 0.35 is shown as 35
            // with six decimal places, while ynse and ysxse are plain two-decimal strings.
            SecondaryBranchAllocationRatioDto secondaryBranchAllocationRatioDto = new SecondaryBranchAllocationRatioDto(
                    fpblObject.getBigDecimal("ynse").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    fpblObject.getBigDecimal("ysxse").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    BigDecimalUtils.thousandPlaceWithSixScaleFormat(fpblObject.getBigDecimal("fpbl").multiply(new BigDecimal(100)))
            );
            tcvatDraftExportListDtoList.add(new TcvatDraftExportListDto(Collections.singletonList(secondaryBranchAllocationRatioDto), SecondaryBranchAllocationRatioDto.class));
        }
        // levelname on the apportion entity is translated through the combo of the same name; the
        // secondary-branch data below uses the levelname1 combo instead.
        Map<String, String> levelTypeMap = getComboItemMap("tcvat_ybhz_yz_apportion", "levelname");
        Map<String, String> declareTypeMap = getComboItemMap("tcvat_ybhz_yz_apportion", "declaretype");

        // Rows are sorted by level name and then suborg, which fixes the order of the head-office
        // allocation block.
        DynamicObjectCollection list = QueryServiceHelper.query("tcvat_zlb_yz_apportion", "suborg.id,levelname,declaretype,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount", new QFilter[]{filter}, "levelname,suborg");
        Map<Long, DynamicObject> taxOrgMap = getTaxOrgMap(list.stream().map(p -> p.getLong("suborg.id")).collect(Collectors.toSet()), "id,org.number,taxpayer");
        // Each suborg.id must resolve in taxOrgMap, because its fields are read without a null
        // check.
        List<HeadOfficeTaxAllocationDto> headOfficeTaxAllocationList = list.stream().map(p -> {
            DynamicObject taxOrgObject = taxOrgMap.get(p.getLong("suborg.id"));
            return new HeadOfficeTaxAllocationDto(
                    levelTypeMap.get(p.getString("levelname")),
                    taxOrgObject.getString("org.number"),
                    taxOrgObject.getString("taxpayer"),
                    declareTypeMap.get(p.getString("declaretype")),
                    p.getBigDecimal("normaltaxsale").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    p.getBigDecimal("normaltaxamount").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    p.getBigDecimal("simpletaxamount").setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    p.getBigDecimal("totaltaxamount").setScale(2, RoundingMode.HALF_UP).toPlainString());
        }).collect(Collectors.toList());
        // The block is skipped when no allocation rows exist; otherwise it gets a separator row
        // only if the ratio row precedes it.
        if (!headOfficeTaxAllocationList.isEmpty()) {
            TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(headOfficeTaxAllocationList, HeadOfficeTaxAllocationDto.class);
            tcvatDraftExportListDto.setEmptyRow(tcvatDraftExportListDtoList.isEmpty() ? (0) : (1));
            // The exclusive row carries the localized block title for this allocation block.
            tcvatDraftExportListDto.setExclusiveRows(Collections.singletonList(ResManager.loadKDString("总分支机构税额分摊（一般计税和简易计税）", "TcvatDraftPluginHelper_5", "taxc-tcvat")));
            tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
        }
        Map<String, String> hierarchyMap = getComboItemMap("tcvat_ybhz_yz_apportion", "levelname1");
        // Rows are ordered by parent id and then level, and that order is kept among siblings when
        // the tree is built.
        DynamicObjectCollection list1 = QueryServiceHelper.query("tcvat_zlb_yz_ejjgseft", "id,org,parentid,levelname,xssr,fpbl,fpse,jzjtfpbl,jzjtfpse,jzjtxssr,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,masterid,suborg.id,startdate,enddate", new QFilter[]{filter}, "parentid,levelname");
        Map<Long, DynamicObject> taxOrgMap1 = getTaxOrgMap(list1.stream().map(p -> p.getLong("suborg.id")).collect(Collectors.toSet()), "id,org.number,taxpayer");
        // Each row uses its suborg.id as its tree id. Only level "3" rows keep their parentid;
        // every other level gets parent 0 and so becomes a root unless some row has id 0.
        List<SencondaryBranchAllocationDto> sencondaryBranchAllocationist = list1.stream().map(p -> {
            DynamicObject taxOrgObject = taxOrgMap1.get(p.getLong("suborg.id"));
            String levelName = p.getString("levelname");
            return new SencondaryBranchAllocationDto(
                    hierarchyMap.get(levelName),
                    taxOrgObject.getString("org.number"),
                    taxOrgObject.getString("taxpayer"),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("xssr")),
                    p.getBigDecimal("fpbl").setScale(10, RoundingMode.HALF_UP).toPlainString(),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("fpse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("jzjtxssr")),
                    p.getBigDecimal("jzjtfpbl").setScale(10, RoundingMode.HALF_UP).toPlainString(),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("jzjtfpse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("ysfwxssr")),
                    p.getBigDecimal("ysfwfpbl").setScale(10, RoundingMode.HALF_UP).toPlainString(),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("ysfwfpse")),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("ysfwjzjtxssr")),
                    p.getBigDecimal("ysfwjzjtfpbl").setScale(10, RoundingMode.HALF_UP).toPlainString(),
                    BigDecimalUtils.thousandPlaceWithTwoScaleFormat(p.getBigDecimal("ysfwjzjtfpse")),
                    p.getLong("suborg.id"),
                    "3".equals(levelName) ? p.getLong("parentid") : 0L
            );
        }).collect(Collectors.toList());
        // The block holds only root rows; every other row reaches the export through its parent's
        // child list.
        if (!sencondaryBranchAllocationist.isEmpty()) {
            TcvatDraftExportListDto tcvatDraftExportListDto = new TcvatDraftExportListDto(handleSencondaryBranchAllocationData(sencondaryBranchAllocationist), SencondaryBranchAllocationDto.class);
            tcvatDraftExportListDto.setEmptyRow(tcvatDraftExportListDtoList.isEmpty() ? (0) : (1));
            tcvatDraftExportListDto.setExclusiveRows(Collections.singletonList(ResManager.loadKDString("二级机构税额分摊（一般货物和应税服务）", "TcvatDraftPluginHelper_6", "taxc-tcvat")));
            tcvatDraftExportListDtoList.add(tcvatDraftExportListDto);
        }
    }

    /**
     * 获取属性枚举值与枚举名称的map
     *
     * @param entityName   实体名
     * @param propertyName 属性名
     * @return map
     */
    private static Map<String, String> getComboItemMap(String entityName, String propertyName) {
        // The property must be a ComboProp, or the cast fails.
        MainEntityType met = MetadataServiceHelper.getDataEntityType(entityName);
        ComboProp propertyProp = (ComboProp) met.findProperty(propertyName);
        // Keys are stored option values and values are names in the current locale. Duplicate
        // option values make toMap throw IllegalStateException.
        return propertyProp.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v.getName().getLocaleValue()));
    }

    /**
     * 获取报税组织
     *
     * @param orgIds       组织ids
     * @param selectFields 查询字段
     * @return 包含报税组织对象的map
     */
    private static Map<Long, DynamicObject> getTaxOrgMap(Collection<Long> orgIds, String selectFields) {
        // One query with an "in" filter fetches all needed tax orgs; ids without a record are
        // simply absent from the result map.
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bastax_taxorg", selectFields, new QFilter[]{new QFilter("id", "in", orgIds)});
        // The map is keyed by the tax org id read as a long, matching the suborg ids the callers
        // look up.
        return (Map<Long, DynamicObject>) orgCollection.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));
    }

    /**
     * 获取所有页签，为空时初始化
     *
     * @param tcvatDraftExportDto 导出数据dto
     * @return 页签名称与页签数据的map
     */
    private static Map<String, List<TcvatDraftExportListDto>> getSheetMap(TcvatDraftExportDto tcvatDraftExportDto) {
        // Every builder uses this same map instance, so blocks for different sheets end up in one
        // map on the dto.
        Map<String, List<TcvatDraftExportListDto>> sheetMap = tcvatDraftExportDto.getSheetMap();
        // A null map is replaced and stored back on the dto before any builder reads it.
        if (sheetMap == null) {
            sheetMap = new HashMap<>(16);
            tcvatDraftExportDto.setSheetMap(sheetMap);
        }
        return sheetMap;
    }

    /**
     * 设置总览对象
     *
     * @param row                          行
     * @param draftPurpose                 草稿用途
     * @param isOldNssb                    是否是旧国税申报
     * @param projectComboItemMap          申报项目map
     * @param typeComboItemMap             类型map
     * @param vatTaxCalOverviewExportDto   设置导出的总览表
     * @param genericGroupMap              申报结果表数据Map
     * @return 返回申报明细表
     */
    private static List<DynamicObject> setVatTaxCalOverviewExportDto(int row, String draftPurpose, boolean isOldNssb,
                                                                     Map<String, String> projectComboItemMap,
                                                                     Map<String, String> typeComboItemMap,
                                                                     VatTaxCalOverviewExportDto vatTaxCalOverviewExportDto,
                                                                     Map<String, List<DynamicObject>> genericGroupMap) {
        // 非汇总行列明细表数据对象
        List<DynamicObject> genericObjects = genericGroupMap.get(String.valueOf(row));
        // 将申报表行号映射为总览表行号，不展示的行置空
        if ("nssb".equals(draftPurpose)) {
            // The hidden conditions together cover every id above 31, so in the old layout only
            // ids up to 31 remain. Ids 30 and 31 switch to their alternate names, and the rest
            // keep the row they were built with. Example: id 45 is hidden and id 20 stays row 20.
            if (isOldNssb) {//国税申报   总分机构内置模板为1.0 的
                if ((row > 31 && row < 65) || row > 100
                        || (row > 31 && row < 38)
                        || (row > 64 && row < 138)) {
                    vatTaxCalOverviewExportDto.setRow(null);
                    return genericObjects;
                }
                // 单独处理汇总行 id=31
                if (row == 31) {
                    vatTaxCalOverviewExportDto.setProjectName(projectComboItemMap.get("31-1"));
                } else if (row == 30) {
                    vatTaxCalOverviewExportDto.setProjectName(projectComboItemMap.get("30-1"));
                } else if (row >= 138) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 100));
                } else if (row >= 60) {// 开头的id-1即可
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 1));
                } else if (row >= 52) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 3));
                } else if (row >= 44) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 5));
                } else if (row > 37) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 6));
                }
            } else {//国税新版
                // New national-tax layout: ids 34 to 37, 65 to 111, 113 to 128 and 130 to 137 are
                // hidden, and 30 and 31 are hidden just below because rows 32 and 33 take their
                // data instead.
                if ((isOldNssb && ((row > 33 && row < 65) || row > 100))
                        || (row > 33 && row < 38)
                        || (row > 64 && row < 112)
                        || (row > 112 && row < 129)
                        || (row > 129 && row < 138)) {
                    vatTaxCalOverviewExportDto.setRow(null);
                    return genericObjects;
                }
                //排除id=30、31行
                if (row == 30 || row == 31) {
                    vatTaxCalOverviewExportDto.setRow(null);
                    return genericObjects;
                }
                // The order of the checks matters: 112 and 129 must be tested before the range
                // rules, or 112 would fall into the id+1 range. These ids become rows 12 and 29.
                if (row == 112) {
                    vatTaxCalOverviewExportDto.setRow("12");
                } else if (row == 129) {
                    vatTaxCalOverviewExportDto.setRow("29");
                } else if (row == 33) {
                    vatTaxCalOverviewExportDto.setProjectName(projectComboItemMap.get("31-1"));
                    vatTaxCalOverviewExportDto.setType(typeComboItemMap.get("31"));
                    genericObjects = genericGroupMap.get("31");
                } else if (row == 32) {
                    vatTaxCalOverviewExportDto.setProjectName(projectComboItemMap.get("31-1"));
                    vatTaxCalOverviewExportDto.setType(typeComboItemMap.get("30"));
                    genericObjects = genericGroupMap.get("30");
                } else if (row >= 138) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 98));
                } else if (row >= 60) {// 开头的id+1即可
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 1));
                } else if (row >= 52) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 1));
                } else if (row >= 44) {
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 3));
                } else if (row > 37) {// 开头的id-4即可
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 4));
                } else if (row >= 28) {// 开头的id+2即可
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 2));
                } else if (row >= 12) {// 开头的id+1即可
                    vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 1));
                }
            }
        } else {//税局集团
            // Group-tax layout, also used for any purpose other than "nssb": ids 35 to 37 and 65
            // are hidden.
            if ((row > 34 && row < 38) || row == 65) {
                vatTaxCalOverviewExportDto.setRow(null);
                return genericObjects;
            }
            // Ids from 138 move down 93, so 138 becomes 45. The 112 and 129 checks must come
            // before the id-29 range, which would otherwise catch them.
            if (row >= 138) {
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 93));
            } else if (row == 112) {//前端该行id=112，表中存的id=12
                vatTaxCalOverviewExportDto.setRow("12");
            } else if (row == 129) {//前端该行id=129，表中存的id=29
                vatTaxCalOverviewExportDto.setRow("29");
            } else if (row >= 66) {// 开头的id-29即可
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row - 29));
            } else if (row >= 60) {// 开头的id+6即可
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 6));
            } else if (row >= 52) {// 开头的id+4即可
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 4));
            } else if (row >= 38 && row <= 43) {// id38-43的id+1即可
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 1));
            }else if (row >= 28) {// 开头的id+2即可
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 2));
            }  else if (row >= 12) {// 开头的id+1即可
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row + 1));
            }
        }
        return genericObjects;
    }

    /**
     * 特殊处理的行：隐藏[min,max]区间内的行，之后的行号前移
     *
     * @param vatTaxCalOverviewExportDto 总览行
     * @param specialType                是否特殊处理类型
     * @param draftPurpose               草稿用途
     */
    private static void specialHandleRow(VatTaxCalOverviewExportDto vatTaxCalOverviewExportDto, boolean specialType, String draftPurpose) {
        // This runs after the row mapping, so min and max refer to overview row numbers. Hidden
        // rows with a null row are left untouched.
        if (specialType && !StringUtil.isEmpty(vatTaxCalOverviewExportDto.getRow())) {
            int row = Integer.parseInt(vatTaxCalOverviewExportDto.getRow());
            // start
            int min = 0;
            // end
            int max = 0;
            // National tax hides rows 34 to 62; group tax uses the same block moved down five,
            // rows 39 to 67.
            if ("nssb".equals(draftPurpose)) {
                min = 34;
                max = 62;
            } else if ("sjjt".equals(draftPurpose)) {
                //税局集团：34~62 各加 5
                min = 39;
                max = 67;
            }
            // Rows inside the range get "", which the caller treats as hidden just like null.
            if (min <= row && row <= max) {
                vatTaxCalOverviewExportDto.setRow("");
            }
            // Later rows close the gap by the range width. For national tax, row 63 becomes 63 -
            // 28 - 1 = 34. For any other purpose min and max stay 0, so every positive row drops
            // by one.
            if (row > max) {
                vatTaxCalOverviewExportDto.setRow(String.valueOf(row - (max - min) - 1));
            }
            return;
        }
    }

    /**
     * 二级分机构税额分配数据处理
     *
     * @param dataList 二级分机构数据
     * @return 树形结构后的二级数据
     */
    private static List<SencondaryBranchAllocationDto> handleSencondaryBranchAllocationData(List<SencondaryBranchAllocationDto> dataList) {
        //手动处理树形
        List<SencondaryBranchAllocationDto> rootDataList = dataList.stream().filter(
                p -> dataList.stream().noneMatch(t -> t.getId().longValue() == p.getParentId().longValue())
        ).collect(Collectors.toList());
        // The children of each root are attached in place through setChildData, and only the roots
        // are returned. Rows whose parent chain never reaches a root, such as rows in a cycle,
        // appear nowhere in the result.
        handleChildData(rootDataList, dataList);
        return rootDataList;
    }

    /**
     * 递归处理下面的数据
     *
     * @param parentDataList 父级数据
     * @param allDataList    全部数据
     */
    private static void handleChildData(List<SencondaryBranchAllocationDto> parentDataList, List<SencondaryBranchAllocationDto> allDataList) {
        // Children keep their order in allDataList, and the recursion ends at rows that no other
        // row names as parent.
        for (SencondaryBranchAllocationDto parentData : parentDataList) {
            List<SencondaryBranchAllocationDto> childData = allDataList.stream().filter(
                    p -> p.getParentId().longValue() == parentData.getId().longValue()
            ).collect(Collectors.toList());
            parentData.setChildData(childData);
            // Each level scans the full list again, so building the tree costs work proportional
            // to the square of the row count.
            handleChildData(childData, allDataList);
        }
    }

    private static DynamicObject getPolicyConfirm(TcvatDraftExportDto tcvatDraftExportDto) {
        // Purpose and taxpayer type are resolved through DraftMetaDataDTO. The policy confirmation
        // is then loaded with the metadata's values, the org id as a String and the formatted
        // period dates, and the caller treats a null result as no data.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData(tcvatDraftExportDto.getDraftPurpose(),
                tcvatDraftExportDto.getTaxpayerType());
        // 获取政策确认单
        return TcvatDraftService.loadPolicyConfirm(metaData.getDraftPurpose(),
                metaData.getTaxPayerType(), metaData.getTemplateType(),
                tcvatDraftExportDto.getOrgObject().getString("id"),
                DateUtils.format(tcvatDraftExportDto.getStartDate()),
                DateUtils.format(tcvatDraftExportDto.getEndDate()));
    }
}
