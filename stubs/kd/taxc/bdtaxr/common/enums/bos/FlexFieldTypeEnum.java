// Stand-in for the shared tax library's flex field kinds (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums.bos;

/** Kinds of flex (dimension) field. */
public enum FlexFieldTypeEnum {
    FLEXPROP
}
