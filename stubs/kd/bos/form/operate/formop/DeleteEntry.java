// Stand-in for the host platform's delete-entry-row operation (kd.bos).
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
