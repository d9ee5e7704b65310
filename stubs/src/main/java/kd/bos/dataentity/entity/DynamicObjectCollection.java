// Stands in for the platform's DynamicObjectCollection: the rows of an entry entity (a list of DynamicObject).
package kd.bos.dataentity.entity;

import kd.bos.orm.DataStore;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    /** Appends a new row that already has its own id. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject();
        row.set("id", DataStore.newId());
        add(row);
        return row;
    }
}
