// Stand-in for the platform's service registry: gives the stand-in implementation of a service interface
// (the organization service), or null for a service the stand-ins do not have.
package kd.bos.service;

import kd.bos.org.api.IOrgService;
import kd.bos.org.api.OrgService;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == IOrgService.class) {
            return type.cast(new OrgService());
        }
        return null;
    }
}
