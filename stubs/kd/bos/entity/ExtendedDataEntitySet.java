// Stand-in for the host platform's API: the target bills of a conversion, found by main entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {
    private final String mainKey;
    private final ExtendedDataEntity[] bills;

    public ExtendedDataEntitySet(String mainKey, List<DynamicObject> bills) {
        this.mainKey = mainKey;
        this.bills = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < bills.size(); i++) {
            this.bills[i] = new ExtendedDataEntity(bills.get(i));
        }
    }

    /** The main key gives one entity per bill (the same objects each time); an entry key one per row of every bill. */
    public ExtendedDataEntity[] FindByEntityKey(String key) {
        if (mainKey.equals(key)) {
            return bills;
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            if (bill.getDataEntity().containsProperty(key)) {
                for (DynamicObject row : (DynamicObjectCollection) bill.getValue(key)) {
                    rows.add(new ExtendedDataEntity(row));
                }
            }
        }
        return rows.toArray(new ExtendedDataEntity[0]);
    }
}
