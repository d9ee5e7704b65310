// Stand-in for the platform's user helper: the current user is the request context's; avatars are the
// "avatar" field of the data file's "bos_user" rows, as stored.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> avatars = new LinkedHashMap<>();
        for (Long id : userIds) {
            DynamicObject user = id == null ? null : DataStore.find("bos_user", id);
            if (user != null) {
                Object avatar = user.get("avatar");
                avatars.put(id, avatar == null ? null : avatar.toString());
            }
        }
        return avatars;
    }
}
