// Stand-in for the host platform's base-data form opening parameters (kd.bos).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
