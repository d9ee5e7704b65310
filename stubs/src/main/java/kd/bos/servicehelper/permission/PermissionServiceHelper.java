// Stand-in for the platform's permission helper on the data file: a user's roles are the "$userrole" rows
// {user, role}; a user is an administrator when a "$admin" row {user} names him.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class PermissionServiceHelper {
    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows("$userrole")) {
            if (isUser(row, userId) && row.get("role") != null) {
                roles.add(idText(row.get("role")));
            }
        }
        return roles;
    }

    public static boolean isAdminUser(long userId) {
        for (DynamicObject row : DataStore.rows("$admin")) {
            if (isUser(row, userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUser(DynamicObject row, long userId) {
        return String.valueOf(userId).equals(idText(row.get("user")));
    }

    private static String idText(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }
}
