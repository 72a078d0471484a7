// Stand-in for the host platform's batch import plugin (kd.bos): bills are imported in batches, each checked before save.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected int getBatchImportSize() {
        return 100;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
