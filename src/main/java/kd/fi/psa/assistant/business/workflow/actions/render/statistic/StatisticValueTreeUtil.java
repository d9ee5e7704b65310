/*
 * Prunes the tree stored in each row's trace results for one analysis type down to a window around
 * that row's own node. The direction and depth settings come from the enabled analysis type
 * record. For each row the stored array is copied and the target node is found by id. From that
 * copy up to three views are built: a path from a chosen ancestor down to the target, the target's
 * descendants to a fixed depth, and the target's siblings with their children cleared. combineTree
 * grafts the descendant and sibling views onto the ancestor view (or onto the bare target), and
 * the result is written into the row under the given key. Nodes of type operator are dropped from
 * every view unless the key is the cropping value tree code.
 */
package kd.fi.psa.assistant.business.workflow.actions.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;

public class StatisticValueTreeUtil {

    /**
     * 剪枝值树
     */
    public static void findDataByManageIdAndLevel(List<Map<String, Object>> dataList, String analysisType, String key) {
        // Any exception is only printed; rows already processed keep the array written under key
        // and the remaining rows are left as they were.
        try {
            QFilter qFilter = new QFilter("number", "=", analysisType);
            qFilter.and(new QFilter("enable", "=", "1"));
            // The analysis type is loaded by number with enable = 1; a missing record, an empty
            // associated type or no value tree entries all return without touching dataList.
            DynamicObject agentAnatype = BusinessDataServiceHelper.loadSingleFromCache(
                    "psa_agent_anatype",
                    qFilter.toArray());
            if (agentAnatype == null) {
                return;
            }
            String assoAnatype = agentAnatype.getString("asso_anatype");
            if (StringUtils.isEmpty(assoAnatype)) {
                return;
            }
            DynamicObjectCollection valueTreeEntry = agentAnatype.getDynamicObjectCollection("valuetreeentry");
            if (CollectionUtils.isEmpty(valueTreeEntry)) {
                return;
            }

            // 向父节点2；向子节点1；向中间节点3
            Map<String, Integer> treeConfig = new HashMap<>(1);
            // Collapses the entries into one depth per direction code, keeping the largest when a
            // direction repeats; a configured 9 becomes 9999 before the comparison, so entries
            // (2,1) and (2,9) leave "2" -> 9999.
            for (DynamicObject dynamicObject : valueTreeEntry) {
                String direction = dynamicObject.getString("fetchdirection");
                int level = dynamicObject.getInt("fetchlevel");
                if (level == 9) {
                    level = 9999;
                }

                int maxLevel = Math.max(level, Objects.isNull(treeConfig.get(direction)) ? 0
                        : treeConfig.get(direction));
                treeConfig.put(direction, maxLevel);
            }
            if (treeConfig.isEmpty()) {
                return;
            }

            boolean needOperator = false;
            // Operator nodes are kept only when writing the cropping value tree key; any other key
            // prunes them from every view.
            if (IndexExcelEnum.croppingValueTree.getCode().equals(key)) {
                needOperator = true;
            }
            for (Map<String, Object> data : dataList) {
                JSONObject indexTraceResults = (JSONObject) Optional
                        .ofNullable(data.get(IndexExcelEnum.indexTraceResults.getCode()))
                        .orElseGet(() -> new JSONObject());
                JSONArray orginalRootArray = Optional.ofNullable(
                        indexTraceResults.getJSONArray(analysisType)).orElseGet(() -> new JSONArray());
                if (orginalRootArray.isEmpty()) {
                    continue;
                }
                // Round-trips through JSON text so the pruning below, which clears and replaces
                // children in place, never alters the array held in the row's trace results.
                JSONArray rootArray = JSONArray.parseArray(JSON.toJSONString(orginalRootArray));
                // A row without a manage id searches for an empty id, and a row whose id is not in
                // the tree is skipped without writing the key.
                String manageId = (String) Optional.ofNullable(data.get(IndexExcelEnum.manageId.getCode()))
                        .orElseGet(() -> "");
                JSONObject targetNode = findNodeByManageId(rootArray, manageId);
                if (targetNode == null) {
                    continue;
                }

                // 取向父节点的树
                JSONObject upTree = null;
                // The ancestor and descendant views are both built before the sibling view,
                // because findSameLevelNodeTree clears children on the target and its siblings
                // inside rootArray; running it first would leave nothing below the target to read.
                if (treeConfig.containsKey("2")) {
                    upTree = findUpTree(rootArray, manageId, treeConfig.get("2"), needOperator);
                }

                // 取向子节点的树
                JSONObject downTree = null;
                if (treeConfig.containsKey("1")) {
                    downTree = findDownTree(targetNode, treeConfig.get("1"), needOperator);
                }

                //中间节点
                JSONArray sameLevelNodeTree = null;
                if (treeConfig.containsKey("3")) {
                    sameLevelNodeTree = findSameLevelNodeTree(rootArray, targetNode, needOperator);
                }

                //拼接树
                JSONArray jsonArray = combineTree(targetNode, upTree, downTree, sameLevelNodeTree);
                if (jsonArray.isEmpty()) {
                    continue;
                }
                data.put(key, jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找节点
     *
     * @param nodeArray 根节点数组
     * @param manageId  管理ID
     * @return 匹配节点
     */
    private static JSONObject findNodeByManageId(JSONArray nodeArray, String manageId) {

        // Depth-first pre-order search: a node is tested before its children and the first match
        // in array order wins, so a duplicated id resolves to its earliest occurrence.
        for (int i = 0; i < nodeArray.size(); i++) {
            JSONObject node = nodeArray.getJSONObject(i);
            if (node.getString("id").equals(manageId)) {
                return node;
            } else if (node.containsKey("children")) {
                JSONArray children = node.getJSONArray("children");
                JSONObject foundNode = findNodeByManageId(children, manageId);
                if (foundNode != null) {
                    return foundNode;
                }
            }
        }
        return null;
    }

    /**
     * 取向父节点的树
     *
     * @param rootArray 根节点数组
     * @param manageId  管理ID
     * @param level     需要追溯的层级
     * @param needOperator 是否需要展示operator节点
     * @return 筛选后的树
     */
    private static JSONObject findUpTree(JSONArray rootArray, String manageId, int level, boolean needOperator) {
        // path ends up holding the nodes from a top-level node down to the target inclusive, e.g.
        // [A, B, C] when C sits under B under A.
        List<JSONObject> path = new ArrayList<>();
        JSONObject targetNode = findNodeAndPath(rootArray, manageId, path);

        if (targetNode == null) {
            return null;
        }

        // 确定起始节点
        int rootLevel = Math.max(0, path.size() - 1 - level);
        JSONObject root = deepCopyNode(path.get(rootLevel));

        // 构建筛选后的树
        JSONObject result = deepCopyNode(root);
        // rootLevel is passed as the current path index, the target's index as the stopping point,
        // and level (zero when the start is the target) as the budget that bounds how deep
        // off-path branches are kept.
        filterDownLevel(result, path, rootLevel, path.size() - 1, rootLevel == path.size() - 1 ? 0 : level, needOperator);

        return result;
    }

    /**
     * Pushes each node before searching under it and pops it when neither it nor its subtree
     * matches, so on success path is exactly the chain from the top-level node to the match, and
     * on failure it is back to empty.
     */
    private static JSONObject findNodeAndPath(JSONArray nodeArray, String manageId, List<JSONObject> path) {
        for (int i = 0; i < nodeArray.size(); i++) {
            JSONObject node = nodeArray.getJSONObject(i);
            path.add(node);
            if (node.getString("id").equals(manageId)) {
                return node;
            } else if (node.containsKey("children")) {
                JSONArray children = node.getJSONArray("children");
                JSONObject found = findNodeAndPath(children, manageId, path);
                if (found != null) {
                    return found;
                }
            }
            path.remove(path.size() - 1);
        }
        return null;
    }

    private static JSONObject deepCopyNode(JSONObject node) {
        // Copies by serialising to JSON text and parsing it back, so the copy shares no nested
        // objects with the source.
        return JSON.parseObject(node.toJSONString());
    }

    /**
     * Rebuilds currentNode's children in place; currentLevel is currentNode's index in path,
     * targetLevel is the target's index, and remainLevel is how many more levels of off-path
     * branches may be kept.
     */
    private static void filterDownLevel(JSONObject currentNode, List<JSONObject> path, int currentLevel,
                                        int targetLevel, int remainLevel, boolean needOperator) {

        if (!currentNode.containsKey("children")) {
            return;
        }
        JSONArray childrens = currentNode.getJSONArray("children");
        List<JSONObject> children = childrens.stream()
                .map(node -> (JSONObject) node)
                .filter(node -> (needOperator ? true : !"operator".equals(node.getString("type"))))
                .collect(Collectors.toList());
        JSONArray newChildren = new JSONArray();
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.get(i);
            // Children are matched to path by id; -1 means the child is off the path, so only the
            // remaining-level branch can keep it.
            int childIndex = findIndexInPath(path, child);

            if (childIndex == targetLevel) {
                //是目标节点，直接保留,不递归其子孙
                child.put("children", new JSONArray());
                newChildren.add(child);
            } else if (childIndex > currentLevel) {
                //  是已查找路径上的节点，保留并递归
                JSONObject copied = deepCopyNode(child);
                filterDownLevel(copied, path, currentLevel + 1, targetLevel, remainLevel - 1, needOperator);
                newChildren.add(copied);
            } else if (remainLevel > 0) {
                //不是已查找路径上的节点，仅在还有剩余层级时保留并递归
                JSONObject copied = deepCopyNode(child);
                filterDownLevel(copied, path, currentLevel + 1, targetLevel, remainLevel - 1, needOperator);
                newChildren.add(copied);
            }
        }
        // At the target's parent only the target survives. Trace with path [A, B, C], target C,
        // level 2: A keeps B (on path) and an off-path sibling X with budget 1; inside B, C is
        // kept with no children and its siblings are removed here; inside X, also at index 1,
        // every child is removed here because none has C's id, giving A -> {B -> {C}, X}.
        if (currentLevel == targetLevel - 1) {
            newChildren.removeIf(child -> !((JSONObject) child).getString("id").equals(path.get(targetLevel).getString("id")));
        }
        currentNode.put("children", newChildren);

    }

    /**
     * Compares by id only, returning the first path position with an equal id.
     */
    private static int findIndexInPath(List<JSONObject> path, JSONObject node) {
        for (int i = 0; i < path.size(); i++) {
            if (path.get(i).getString("id").equals(node.getString("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 取向子节点的树
     *
     * @param node         目标节点
     * @param level        子树层级
     * @param needOperator 是否需要展示operator节点
     * @return 筛选后的树
     */
    private static JSONObject findDownTree(JSONObject node, int level, boolean needOperator) {
        // Depth 0 clears children on the passed node itself rather than on a copy, so the caller's
        // tree sees the change.
        if (level <= 0) {
            // 如果level为0，仅保留当前节点，但去除其子节点
            node.put("children", new JSONArray());
            return node;
        }

        // Above depth 0 a shallow copy gets a new children array, so with level 1 the result is
        // the node plus its kept children, each with an empty children list; a node without a
        // children key gets none in the copy.
        JSONObject result = new JSONObject();
        result.putAll(node);

        if (node.containsKey("children")) {
            JSONArray children = node.getJSONArray("children");
            JSONArray newChildren = new JSONArray();

            for (int i = 0; i < children.size(); i++) {
                JSONObject childObj = children.getJSONObject(i);
                if (!"operator".equals(childObj.getString("type")) || needOperator) {
                    JSONObject child = findDownTree(childObj, level - 1, needOperator);
                    newChildren.add(child);
                }
            }

            result.put("children", newChildren);
        }

        return result;
    }

    /**
     * 取相同层级树
     */
    private static JSONArray findSameLevelNodeTree(JSONArray nodeArray, JSONObject targetNode, boolean needOperator) {

        // contains compares JSONObjects by map equality, so the level chosen is the first one
        // holding a node equal in content to the target, checking the top level first and then
        // each subtree in order.
        boolean contains = nodeArray.contains(targetNode);
        if (contains) {
            List<JSONObject> collect = nodeArray.stream()
                    .map(node -> (JSONObject) node)
                    .filter(node -> (needOperator ? true : !"operator".equals(node.getString("type"))))
                    .collect(Collectors.toList());
            for (JSONObject e : collect) {
                // Clears children on the nodes of nodeArray itself before the copy below, so the
                // caller's rootArray loses those subtrees too; the returned array is a separate
                // copy.
                e.put("children", new JSONArray());
            }
            return JSONArray.parseArray(JSON.toJSONString(collect));
        }

        // 当前层级不包含目标节点时，到下一层级查找
        for (int i = 0; i < nodeArray.size(); i++) {
            JSONObject node = nodeArray.getJSONObject(i);
            // 确保只处理具有children属性的节点
            if (node.containsKey("children")) {
                JSONArray children = node.getJSONArray("children");
                // 递归调用，继续查找下一层级
                JSONArray sameLevelNodeTree = findSameLevelNodeTree(children, targetNode,needOperator);
                if (sameLevelNodeTree.size() > 0) {
                    return sameLevelNodeTree;
                }
            }
        }

        return new JSONArray();
    }


    /**
     * 汇总树
     */
    private static JSONArray combineTree(JSONObject targetNode, JSONObject upTree, JSONObject downTree, JSONArray sameLevelNodeTree) {
        // The ancestor view is the base when present; otherwise the bare target node from
        // rootArray is the only element.
        JSONArray nodeArr = new JSONArray();

        if (Objects.nonNull(upTree)) {
            nodeArr.add(upTree);
        } else {
            nodeArr.add(targetNode);
        }
        // Looks the target up again by id inside nodeArr, so the changes below go to the copy
        // within the ancestor view rather than to the node in rootArray.
        JSONObject quoteTargetNode = findNodeByManageId(nodeArr, targetNode.getString("id"));
        //如果数组中没有目标节点,则直接返回
        if (Objects.isNull(quoteTargetNode)) {
            return nodeArr;
        }
        //用向子节点的树替换目标节点的子节点
        if (Objects.nonNull(downTree)) {
            // Only the descendant view's children are grafted; the target's other fields stay as
            // they are in the base.
            quoteTargetNode.put("children", downTree.getJSONArray("children"));
        }
        //合并同层级节点
        if (Objects.nonNull(sameLevelNodeTree)) {
            JSONObject parent = findNodeParent(nodeArr, quoteTargetNode.getString("id"));
            //没查到父节点的话,sameLevelNodeTree为根节点
            if (Objects.isNull(parent)) {
                List<Object> collect = sameLevelNodeTree.stream()
                        .filter(node -> !Objects.equals(((JSONObject) node).getString("id"), targetNode.getString("id")))
                        .collect(Collectors.toList());
                nodeArr.addAll(collect);
                return nodeArr;
            }
            JSONArray children = parent.getJSONArray("children");
            // Siblings go after the parent's existing children, skipping ids already there, so the
            // target is not duplicated and siblings trimmed by filterDownLevel come back without
            // children.
            List<String> ids = children.stream().map(node -> ((JSONObject) node).getString("id")).collect(Collectors.toList());
            for (int i = 0; i < sameLevelNodeTree.size(); i++) {
                JSONObject child = sameLevelNodeTree.getJSONObject(i);
                if (!ids.contains(child.getString("id"))) {
                    children.add(child);
                }
            }
        }

        return nodeArr;
    }

    /**
     * Checks a node's direct children before descending into them and returns the first node in
     * depth-first order with a child of that id; an id found only at the top level yields null.
     */
    public static JSONObject findNodeParent(JSONArray nodeArray, String id) {
        for (int i = 0; i < nodeArray.size(); i++) {
            JSONObject node = nodeArray.getJSONObject(i);
            if (node.containsKey("children")) {
                 JSONArray children = node.getJSONArray("children");
                 for (int j = 0; j < children.size(); j++) {
                     if (children.getJSONObject(j).getString("id").equals(id)) {
                         return node;
                     }
                 }
                JSONObject parent = findNodeParent(children, id);
                if (Objects.nonNull(parent)) {
                    return parent;
                }
            }
        }
        return null;
    }


}
