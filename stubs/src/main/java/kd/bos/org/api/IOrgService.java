// Stand-in for the platform's organization service (obtained from ServiceFactory).
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf);
}
