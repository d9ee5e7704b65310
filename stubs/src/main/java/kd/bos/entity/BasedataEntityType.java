// Stands in for the platform's BasedataEntityType: the type of a basedata entity, whose name field is "name".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
