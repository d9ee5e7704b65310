/*
 * Stand-in for the AI platform's privacy agreement service (working replacement on the data
 * stand-in). Agreements are rows of the data file's table
 *   "$privacy": {"tenant": tenant code (absent = every tenant), "user": user id, 0 or absent for the
 *                tenant's own agreement, "agree": true/false}
 * isTenantAgree / isUserAgree read the current RequestContext's tenant and user; signing records the
 * current user's agreement (updates that user's row, else adds one).
 */
package kd.ai.gai;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class GaiPrivacyService {

    private static final String TABLE = "$privacy";

    public static Boolean isTenantAgree() {
        DynamicObject row = find(RequestContext.get().getTenantCode(), 0L);
        return row != null && isTrue(row.get("agree"));
    }

    public static Boolean isUserAgree() {
        RequestContext ctx = RequestContext.get();
        DynamicObject row = find(ctx.getTenantCode(), ctx.getCurrUserId());
        return row != null && isTrue(row.get("agree"));
    }

    public static Boolean signPrivacyAgreement(String agreementType, boolean agree) {
        RequestContext ctx = RequestContext.get();
        List<DynamicObject> rows = DataStore.rows(TABLE);
        synchronized (rows) {
            DynamicObject row = find(ctx.getTenantCode(), ctx.getCurrUserId());
            if (row == null) {
                row = new DynamicObject(TABLE);
                row.set("tenant", ctx.getTenantCode());
                row.set("user", ctx.getCurrUserId());
                rows.add(row);
            }
            row.set("agree", agree);
        }
        return Boolean.TRUE;
    }

    /** The last row of the tenant (or of every tenant) for the user id; user 0 is the tenant's own. */
    private static DynamicObject find(String tenant, long userId) {
        DynamicObject found = null;
        for (DynamicObject row : DataStore.rows(TABLE)) {
            Object rowTenant = row.get("tenant");
            Object rowUser = row.get("user");
            if (rowUser instanceof DynamicObject) {
                rowUser = ((DynamicObject) rowUser).getPkValue();
            }
            long user = rowUser == null ? 0L : Long.parseLong(String.valueOf(rowUser));
            if ((rowTenant == null || String.valueOf(rowTenant).equals(tenant)) && user == userId) {
                found = row;
            }
        }
        return found;
    }

    private static boolean isTrue(Object value) {
        return value != null && ("true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value)));
    }
}
