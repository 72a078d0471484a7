// Stand-in for the host platform's list column (kd.bos): field key and caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private boolean blankFieldCanOrderAndFilter;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setBlankFieldCanOrderAndFilter(boolean value) {
        this.blankFieldCanOrderAndFilter = value;
    }
}
