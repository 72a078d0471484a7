// Stand-in for the host platform's base-data form plugin (kd.bos): a bill plugin for base-data forms.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
