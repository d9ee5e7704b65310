// Stand-in for the platform's organization helper: the root organization is the first "bos_org" row of the
// data file without a parent (0 if there is none).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        for (DynamicObject org : DataStore.rows("bos_org")) {
            Object parent = org.get("parent");
            if (parent instanceof DynamicObject) {
                parent = ((DynamicObject) parent).getPkValue();
            }
            if ((parent == null || "".equals(parent.toString()) || "0".equals(parent.toString())) && org.getPkValue() != null) {
                return Long.parseLong(org.getPkValue().toString());
            }
        }
        return 0L;
    }
}
