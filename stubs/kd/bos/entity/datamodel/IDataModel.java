// Stand-in for the host platform's API: the data model of a form (fields, entry rows relative to the current parent row).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObjectType getDataEntityType();
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    void setItemValueByID(String key, Object pk);
    void setItemValueByID(String key, Object pk, int row);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int getEntryRowCount(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    int createNewEntryRow(String entryKey);
    int[] batchCreateNewEntryRow(String entryKey, int count);
    int insertEntryRow(String entryKey, int row);
    void deleteEntryData(String entryKey);
    void beginInit();
    void endInit();
    boolean isInitialized();
}
