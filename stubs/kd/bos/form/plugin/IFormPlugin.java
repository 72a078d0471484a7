// Stand-in for the host platform's form plugin interface (kd.bos): a plugin attached to a form view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    default String getPluginName() {
        return getClass().getName();
    }
}
