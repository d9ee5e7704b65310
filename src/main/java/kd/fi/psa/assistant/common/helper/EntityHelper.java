/*
 * Loads a business object by id from the cache-backed data service and throws a business exception
 * instead of returning null.
 */
package kd.fi.psa.assistant.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityHelper {
    private EntityHelper() {
    }

    public static DynamicObject queryAssertExist(Long billId, String entityNumber, String entityNamePrefix) {
        // Both null and 0 count as missing ids and are rejected before any load.
        if (billId == null || billId == 0) {
            throw new KDBizException(entityNamePrefix + " id must not be null");
        }

        // The load goes through the cache-aware service, so repeated lookups of the same id can be
        // served from cache.
        DynamicObject billDy = BusinessDataServiceHelper.loadSingleFromCache(billId, entityNumber);

        // A valid id with no matching record also fails, and the message includes the id.
        if (billDy == null) {
            throw new KDBizException(entityNamePrefix + " id " + billId + " not exist");
        }
        return billDy;
    }
}
