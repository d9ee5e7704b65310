// Stands in for the platform's EntityMetadataCache: gives the type of any entity of the in-memory store, always
// a basedata type (callers cast it to BasedataEntityType).
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new BasedataEntityType(entity);
    }
}
