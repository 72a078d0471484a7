// Host stand-in only: the plain in-memory form model; holds the form's data entity (head fields and entry rows).
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;

/**
 * Head fields live on the data entity; entry fields on the rows of its entry collections. The entry
 * a field with a row index belongs to is found from (1) the entry types' known properties, (2) the
 * entry last worked on. setValue of a reference field with an id stores the referenced row from the
 * store. The model raises no form events: a runner that wants to hear the plugin's own changes sets a
 * change listener (called outside beginInit/endInit).
 */
public class DevDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Set<String> plainFields = new HashSet<>();
    private final Set<String> referenceFields = new HashSet<>();
    private final Set<String> localeFields = new HashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private int initDepth;
    private BiConsumer<String, ChangeData> changeListener;

    public DevDataModel(String entityName) {
        this(new DynamicObject(MemoryStore.type(entityName)));
    }

    public DevDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        DynamicObjectType type = dataEntity.getDataEntityType();
        this.entityType = type instanceof MainEntityType ? (MainEntityType) type : MemoryStore.type(type.getName());
    }

    /** Replaces the form's data (e.g. a stored row opened for editing). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        lastEntry = null;
    }

    /** Declares a field that holds a plain value (a number or text, from the form description), never a row. */
    public void putPlainField(String fieldKey) {
        plainFields.add(fieldKey(fieldKey));
    }

    /** Declares a reference (basedata) field: an id set on it becomes the stored row, id 0 clears it. */
    public void putReferenceField(String fieldKey) {
        referenceFields.add(fieldKey(fieldKey));
    }

    /** Declares a multi-language text field (e.g. a bill's name): text set on it is held as its stored value. */
    public void putLocaleField(String fieldKey) {
        localeFields.add(fieldKey(fieldKey));
    }

    /** Called with (field key, change) for each changed value set outside beginInit/endInit. */
    public void setChangeListener(BiConsumer<String, ChangeData> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public Object getValue(String key) {
        key = fieldKey(key);
        String entry = entryOf(key, false);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            return row < 0 ? null : getValue(key, row);
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        key = fieldKey(key);
        String entry = entryOf(key, true);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        key = fieldKey(key);
        String entry = entryOf(key, false);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            if (row >= 0) {
                setValue(key, value, row);
            }
            return;
        }
        store(dataEntity, key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        key = fieldKey(key);
        String entry = entryOf(key, true);
        if (entry == null) {
            store(dataEntity, key, value, -1);
            return;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }
        lastEntry = entry;
        store(rows.get(rowIndex), key, value, rowIndex);
    }

    /** Field keys are not case-sensitive (the code sets "taxPayerType" and reads "taxpayertype"): held in lower case. */
    private static String fieldKey(String key) {
        return key.toLowerCase(java.util.Locale.ROOT);
    }

    private void store(DynamicObject target, String key, Object value, int rowIndex) {
        Object old = target.get(key);
        // a row's own id, and a field declared plain, hold the value as given
        Object v = "id".equals(key) || plainFields.contains(key) ? value
                : reference(target, key, old, value, referenceFields.contains(key));
        if (localeFields.contains(key) && v instanceof String) {
            v = new kd.bos.dataentity.entity.OrmLocaleValue((String) v);
        } else if (rowIndex >= 0 && v instanceof kd.bos.dataentity.entity.LocaleString) {
            // an entry row's text column given a multi-language text (a rule's name as its rows' name) holds its text
            v = v.toString();
        }
        target.set(key, v);
        if (!Objects.equals(old, v) && changeListener != null && initDepth == 0) {
            changeListener.accept(key, new ChangeData(rowIndex, target, old, v));
        }
    }

    /** An id given to a reference field becomes the stored row it names. */
    private static Object reference(DynamicObject target, String key, Object old, Object value, boolean declared) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Object[]) {
            // a multi-select basedata field set with ids holds one row per id, the stored row as fbasedataid
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), target);
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid", MemoryStore.find(id));
                row.set("fbasedataid_id", MemoryStore.key(id));
                rows.add(row);
            }
            return rows;
        }
        IDataEntityProperty property = target.getDataEntityType() == null ? null : target.getDataEntityType().getProperty(key);
        boolean isReference = declared || old instanceof DynamicObject || property instanceof BasedataProp
                || (property != null && DynamicObject.class.isAssignableFrom(property.getPropertyType()));
        if (isReference || value instanceof Long) {
            DynamicObject row = MemoryStore.find(value);
            if (row != null) {
                return row;
            }
        }
        if (isReference && "0".equals(String.valueOf(value).trim())) {
            // id 0 on a reference field clears it
            return null;
        }
        return value;
    }

    /** The entry holding this field, or null for a head field. */
    private String entryOf(String key, boolean hasRow) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type == null || (!hasRow && type.getProperty(key) != null)) {
            return null;
        }
        String found = null;
        for (String name : entryKeys()) {
            if (type.entryType(name).getProperty(key) != null) {
                if (name.equals(lastEntry)) {
                    return name;
                }
                if (found == null) {
                    found = name;
                }
            }
        }
        if (found != null) {
            return found;
        }
        return hasRow ? lastEntry : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub and the same held entity always comes back,
     * unlike the host model, where passing true also loads all of the entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = entryKey;
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The rows from startRowIndex up to (not including) endRowIndex that exist. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, startRowIndex);
        int to = Math.min(rows.size(), endRowIndex);
        return from >= to ? new DynamicObject[0] : rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[Math.max(rowCount, 0)];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            renumber(rows);
            currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** Removes, in every entry, the rows that hold no value (apart from seq and id). */
    @Override
    public void clearNoDataRow() {
        for (String name : entryKeys()) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(name);
            if (rows.removeIf(DevDataModel::isEmptyRow)) {
                renumber(rows);
                currentRows.remove(name);
            }
        }
    }

    /** The rows left after a removal are numbered again from 1 (seq), as the grid shows them. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** The names of the data entity's own entries. */
    private List<String> entryKeys() {
        List<String> keys = new ArrayList<>();
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type instanceof EntityType) {
            for (String name : ((EntityType) type).getAllEntities().keySet()) {
                if (type.isEntry(name)) {
                    keys.add(name);
                }
            }
        }
        return keys;
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (!"seq".equals(e.getKey()) && !"id".equals(e.getKey()) && v != null && !"".equals(v)
                    && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /** The focused row: the one last set or created, else the first row, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    /** The user moves to the row of an entry field's cell (as the grid does when a cell is edited). */
    public void focus(String fieldKey, int rowIndex) {
        String entry = entryOf(fieldKey(fieldKey), true);
        if (entry != null) {
            setEntryCurrentRowIndex(entry, rowIndex);
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        lastEntry = entryKey;
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * The flag is ignored in this stub, unlike the host model, which records it as the model's
     * changed state.
     */
    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    /**
     * Does nothing in this stub, unlike the host model, which writes its data to the page cache.
     */
    @Override
    public void updateCache() {
    }
}
