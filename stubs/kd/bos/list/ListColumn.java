// Stand-in for the host platform's list column (kd.bos): field key and caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private boolean blankFieldCanOrderAndFilter;
    private int visible;
    private String backColor;
    private String seqColumnType;
    private ListColumnContext context;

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

    /** Where the column shows, as the host's bit mask of views. */
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    /** Per-user column settings; null keeps the user's own out of the column. */
    public void setUserConfigColumnSettings(Object settings) {
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }
}
