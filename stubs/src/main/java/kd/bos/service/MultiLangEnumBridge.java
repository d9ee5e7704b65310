// Stand-in for the platform's multi-language text of an enum constant (service package variant): the same
// as kd.bos.bundle.util.MultiLangEnumBridge, whose loadKDString() gives the text through ResManager.
package kd.bos.service;

public class MultiLangEnumBridge extends kd.bos.bundle.util.MultiLangEnumBridge {
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
