// Stand-in for the host platform's tab container (kd.bos): the current tab and its select listeners.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Set by the runner from the form description, or when a tab is selected. */
    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
