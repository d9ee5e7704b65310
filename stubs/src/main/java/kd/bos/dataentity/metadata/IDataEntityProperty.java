// Stands in for the platform's IDataEntityProperty: one property (field) of an entity type, by name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
