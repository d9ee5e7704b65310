// Stands in for the platform's MainEntityType: the type of an entity of the in-memory store (DataStore); its
// properties are the field names seen in that entity's rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.DataStore;

import java.util.LinkedHashSet;
import java.util.Set;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    /** The entity name. */
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows(name)) {
            names.addAll(row.getValues().keySet());
        }
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String field : names) {
            properties.add((IDataEntityProperty) () -> field);
        }
        return properties;
    }
}
