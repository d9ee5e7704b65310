// Stand-in implementation of the platform's organization service on the data file's "bos_org" rows:
// subordinates are found by walking the rows' "parent" references (one organization view for all).
package kd.bos.org.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrgService implements IOrgService {
    @Override
    public List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<String> found = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        for (Long id : orgIds) {
            if (id != null) {
                todo.add(id.toString());
                // includeSelf affects only the starting ids: a given id that lies below another
                // given id is still returned when includeSelf is false.
                if (includeSelf) {
                    found.add(id.toString());
                }
            }
        }
        List<DynamicObject> orgs = DataStore.rows("bos_org");
        while (!todo.isEmpty()) {
            String parent = todo.poll();
            for (DynamicObject org : orgs) {
                String id = idText(org.getPkValue());
                if (parent.equals(idText(org.get("parent"))) && id != null && !found.contains(id)) {
                    found.add(id);
                    todo.add(id);
                }
            }
        }
        List<Long> result = new ArrayList<>();
        for (String id : found) {
            result.add(Long.valueOf(id));
        }
        return result;
    }

    private static String idText(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }
}
