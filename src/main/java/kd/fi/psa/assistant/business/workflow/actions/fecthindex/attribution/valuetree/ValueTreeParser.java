/*
 * Turns a value tree stored as JSON text into a tree of ValueTreeNode objects, then finds the CARD
 * nodes that carry a given index id. The JSON is parsed again on every call to
 * selectNodeByIndexId; nothing is cached between calls. parseNode and parseNodes call each other,
 * one per nested level, so each JSON object becomes one node and its 'children' array becomes that
 * node's child list. Any parsing failure is logged and reported as a null result instead of an
 * exception.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeNode;
import kd.fi.psa.assistant.common.enums.ValueTreeNodeType;

/**
 * 指标价值树解析类
 * <br/>
 */
public class ValueTreeParser {

    private static final Log logger = LogFactory.getLog(ValueTreeParser.class);

    /**
     * 指标价值树JSON
     */
    private final String treeJson;

    public ValueTreeParser(String treeJson) {
        this.treeJson = treeJson;
    }

    /**
     * 根据指标ID查找价值树子树
     *
     * @param indexId 指标ID
     * @return 价值树子树
     */
    public List<ValueTreeNode> selectNodeByIndexId(String indexId) {
        try {
            if (StringUtils.isEmpty(indexId)) {
                return new ArrayList<>(0);
            }
            // Only the first element of the top-level JSON array is used as the root, and any
            // later elements are ignored. An empty array or text that does not parse throws here
            // and ends in the catch below.
            JSONObject rootJson = JSON.parseArray(treeJson).getJSONObject(0);
            ValueTreeNode rootNode = parseNode(rootJson);
            // Searches the whole tree, so the list holds every CARD node with this id, in
            // pre-order, and may be empty.
            return rootNode.recursiveFindNodeById(indexId);
        } catch (Exception e) {
            logger.error("解析价值树json出错", e);
            // Callers get null on any failure but an empty list for an empty id, so they must
            // handle both.
            return null;
        }
    }

    private ValueTreeNode parseNode(JSONObject nodeJson) {
        ValueTreeNode node = new ValueTreeNode();
        node.setId(nodeJson.getString("id"));
        node.setUuid(nodeJson.getString("uuid"));
        node.setTitle(nodeJson.getString("title"));
        node.setType(ValueTreeNodeType.getByCode(nodeJson.getString("type")));
        // The JSON key 'formula' fills the expression that ValueTreeNode.recursiveParseExpression
        // later parses. 'formulaText' is only stored.
        node.setExpression(nodeJson.getString("formula"));
        node.setFormulaText(nodeJson.getString("formulaText"));
        // Recursion stops where 'children' is missing or empty, because parseNodes then returns an
        // empty list rather than null.
        node.setChildren(parseNodes(nodeJson.getJSONArray("children")));
        return node;
    }

    private List<ValueTreeNode> parseNodes(JSONArray nodeArrayJson) {
        if (nodeArrayJson == null || nodeArrayJson.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<ValueTreeNode> nodes = new ArrayList<>(nodeArrayJson.size());
        for (int i = 0; i < nodeArrayJson.size(); i++) {
            JSONObject node = nodeArrayJson.getJSONObject(i);
            nodes.add(parseNode(node));
        }
        return nodes;
    }

}
