// Stand-in for the shared tax library's base class of Excel row models (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

public class BaseRowModel {
}
