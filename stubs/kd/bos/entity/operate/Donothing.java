// Stand-in for the host platform's no-op form operation (kd.bos): an operation that only carries its key.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
