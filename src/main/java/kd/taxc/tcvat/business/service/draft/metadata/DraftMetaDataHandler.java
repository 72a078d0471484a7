/*
 * Chooses one of six metadata enums from the draft purpose and taxpayer type. Each constant of
 * that enum becomes a DraftMetaDataInfo, placed on the matching slot of a new DraftMetaDataDTO.
 * getDraftMetaData picks the enum, and fill walks its constants and files each one by its constant
 * name. detailMap is the helper the enums use to declare their detail entities, and the chosen
 * enum alone decides which slots are set.
 */
package kd.taxc.tcvat.business.service.draft.metadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb.NssbHzDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.sjjt.SjjtHzDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.nssb.NssbXgmnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt.SjjtXgmnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.nssb.NssbYbnsrDraftMetaDataEnum;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt.SjjtYbnsrDraftMetaDataEnum;

/**
 * Builds the draft metadata of a draft purpose (nssb, sjjt) and taxpayer type: the template type
 * ("draft_" + taxpayer type, "_sjjt" added for accrual) and, for each data source, the summary
 * entity and its detail entities. Small-scale (zzsxgmnsr) drafts use the small-scale entities,
 * group filing types (ybhz, hz/yz head and branch offices, zjg) the group entities, every other
 * type the general taxpayer entities. Sources a kind of draft does not have stay null.
 */
public class DraftMetaDataHandler {

    /**
     * Types listed here get the group enums; any type that is neither in this list nor zzsxgmnsr
     * gets the general taxpayer enums.
     */
    private static final List<String> HZ_TYPES = Arrays.asList("zzsybnsr_ybhz", "zzsybnsr_hz_zjg",
            "zzsybnsr_hz_fzjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg", "zzsybnsr_zjg");

    public DraftMetaDataDTO getDraftMetaData(String draftPurpose, String taxPayerType) {
        // A null purpose is treated as a declaration draft, and a null type as a general taxpayer.
        String purpose = draftPurpose == null ? DraftMetaDataDTO.NSSB : draftPurpose;
        String type = taxPayerType == null ? "zzsybnsr" : taxPayerType;
        // Any purpose other than the SJJT constant, known or not, builds the declaration variant.
        boolean sjjt = DraftMetaDataDTO.SJJT.equals(purpose);
        DraftMetaDataDTO dto = new DraftMetaDataDTO(purpose, type);
        // For example, purpose sjjt and type zzsybnsr_ybhz give draft_zzsybnsr_ybhz_sjjt.
        dto.setTemplateType("draft_" + type + (sjjt ? "_sjjt" : ""));
        // The small-scale check comes first, then the group list, then the general default.
        if ("zzsxgmnsr".equals(type)) {
            if (sjjt) {
                fill(dto, SjjtXgmnsrDraftMetaDataEnum.values(), SjjtXgmnsrDraftMetaDataEnum::getAccountMetaDataName,
                        SjjtXgmnsrDraftMetaDataEnum::getDetailMetaDataNameMap);
            } else {
                fill(dto, NssbXgmnsrDraftMetaDataEnum.values(), NssbXgmnsrDraftMetaDataEnum::getAccountMetaDataName,
                        NssbXgmnsrDraftMetaDataEnum::getDetailMetaDataNameMap);
            }
        } else if (HZ_TYPES.contains(type)) {
            if (sjjt) {
                fill(dto, SjjtHzDraftMetaDataEnum.values(), SjjtHzDraftMetaDataEnum::getAccountMetaDataName,
                        SjjtHzDraftMetaDataEnum::getDetailMetaDataNameMap);
            } else {
                fill(dto, NssbHzDraftMetaDataEnum.values(), NssbHzDraftMetaDataEnum::getAccountMetaDataName,
                        NssbHzDraftMetaDataEnum::getDetailMetaDataNameMap);
            }
        } else if (sjjt) {
            fill(dto, SjjtYbnsrDraftMetaDataEnum.values(), SjjtYbnsrDraftMetaDataEnum::getAccountMetaDataName,
                    SjjtYbnsrDraftMetaDataEnum::getDetailMetaDataNameMap);
        } else {
            fill(dto, NssbYbnsrDraftMetaDataEnum.values(), NssbYbnsrDraftMetaDataEnum::getAccountMetaDataName,
                    NssbYbnsrDraftMetaDataEnum::getDetailMetaDataNameMap);
        }
        return dto;
    }

    /** Sets one new info (own detail map, no rows yet) per enum constant, by the constant's name. */
    /** A metadata enum's detail entities by lookup key, from (key, entity) pairs; read-only. */
    public static Map<String, String> detailMap(String... detailKeyAndNames) {
        Map<String, String> map = new LinkedHashMap<>();
        // Pairs are read two at a time, and an odd last key is dropped, so a, x, b, y, c gives a=x
        // and b=y.
        for (int i = 0; i + 1 < detailKeyAndNames.length; i += 2) {
            // A repeated key takes the later entity but keeps its first position.
            map.put(detailKeyAndNames[i], detailKeyAndNames[i + 1]);
        }
        // Changes made through the returned map throw UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    private static <E extends Enum<E>> void fill(DraftMetaDataDTO dto, E[] values, Function<E, String> account,
            Function<E, Map<String, String>> details) {
        for (E value : values) {
            // Each info gets its own HashMap copy of the enum's detail map, so it can be changed
            // without touching the read-only original; the copy does not keep detailMap's order.
            DraftMetaDataInfo info = new DraftMetaDataInfo(account.apply(value), new HashMap<>(details.apply(value)));
            // Slots are matched by constant name, so a constant with any other name, or a renamed
            // one, reaches default and is dropped.
            switch (value.name()) {
                case "POLICY_CONFIRM":
                    dto.setPolicyConfirm(info);
                    break;
                case "INCOME":
                    dto.setIncome(info);
                    break;
                case "TAXDEDUCE":
                    dto.setTaxdeduce(info);
                    break;
                case "DIFF":
                    dto.setDiff(info);
                    break;
                case "DIFF_DEDUCT":
                    dto.setDiffDeduct(info);
                    break;
                case "WAIT_DEDUCTION":
                    dto.setWaitDeduction(info);
                    break;
                case "DEDUCTION_SPLIT":
                    dto.setDeductionSplit(info);
                    break;
                case "TAX_REDUCTION":
                    dto.setTaxReduction(info);
                    break;
                case "DECLARE_TAX_REDUCTION":
                    dto.setDeclareTaxReduction(info);
                    break;
                case "ROLL_OUT":
                    dto.setRollOut(info);
                    break;
                case "DEDUCTION":
                    dto.setDeduction(info);
                    break;
                case "ADD_DEDUCTION":
                    dto.setAddDeduction(info);
                    break;
                case "JJDJ_JXSE":
                    dto.setJjdjJxse(info);
                    break;
                case "PERPRE":
                    dto.setPerpre(info);
                    break;
                case "JZJTJXSE":
                    dto.setJzjtjxse(info);
                    break;
                default:
                    break;
            }
        }
    }
}
