/*
 * Declares the precision override that each handler supplies, per declaration request, for one
 * family of declaration templates.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 申报表单元格精度处理器：按申报请求给出需要特殊精度的单元格。
 *
 * The map is keyed by cell key ("entity#row#field"); each value describes the decimal field
 * (type, scale, display pattern) that replaces the template's own definition for that cell.
 * An empty map leaves every cell at the template's precision.
 */
public interface PrecisionHandler {

    /**
     * The implementations shown return a new map on every call, so the caller may fill or change
     * it.
     */
    Map<String, EntityField> handle(DeclareRequestModel requestModel);
}
