// Stand-in for the platform's cache key helper: the account id is the current request's tenant code.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        String tenant = RequestContext.get().getTenantCode();
        return tenant == null ? "default" : tenant;
    }
}
