/*
 * Decides the intent category of a user question in the workflow. The category comes from the
 * classifyType input, or else from the JSON object in the model's prompt_output, and falls back to
 * OTHER. The result map holds type and newInput, and newInput is the model's rewritten question
 * only for a follow-up. When a rewrite is used, questionUpdate also writes it into the stored chat
 * history of the current run. When sendType is qing, sendChainThinking pushes the intent step to
 * the client.
 */
package kd.fi.psa.assistant.business.workflow.actions.classification;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.assistant.business.helper.ChainThinkingHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.IndexTaskWorkflowHelper;
import kd.fi.psa.assistant.common.enums.ClassificationEnum;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.ChainThinkInfo;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
 * @Description 指标分类
 * @className IndexClassificationAction
 */
public class IndexClassificationAction extends AbstractGPTAction {
	private static final Log LOG = LogFactory.getLog(IndexClassificationAction.class);

	@Override
	public Map<String, String> action(String action, Map<String, String> inputParam) {
		LOG.info("IndexClassificationAction action {}, inputParam {}", action, inputParam);
		//初始化进定义返回的变量
		Map<String, String> result = new HashMap<>(8);
		//初始化分类 默认为"其他"分类
		String type = ClassificationEnum.OTHER.getValue();

		//从入参获得相应的参数
		String input = inputParam.get("input");
		// Raw model reply; it may contain think content and text around the JSON.
		String prompt_output = inputParam.get("prompt_output");
		String chatSessionId = inputParam.get("chatSessionId");
		// An explicit classification that, when present, takes priority over the model reply.
		String classifyType = inputParam.get("classifyType");
		String newQuestion = inputParam.get("newQuestion");
		String identifyType = inputParam.get("identifyType");
		String followUp = inputParam.get("followUp");
		String clientId = inputParam.get("clientId");
		String sendType = inputParam.get("sendType");

		//获得分类结果
		JSONObject json = getClassifyType(prompt_output);

		//没从入参、大模型中获得分类结果则默认返回"其他"分类
		if (StringUtils.isEmpty(classifyType) && json.isEmpty()) {
			// Nothing can be classified, so newInput is left out of the result entirely.
			result.put("type", type);
			if ("qing".equals(sendType)) {
				sendChainThinking(clientId, chatSessionId, type);
			}
			return result;
		}

		//入参没有分类结果时 从大模型回复中获得分类结果
		if (StringUtils.isEmpty(classifyType)) {
			// newQuestion from the input is only replaced when the classification comes from the
			// model reply.
			classifyType = json.getString("type");
			newQuestion = json.getString("newQuestion");
		}

		//对分类结果进行匹配
		for (ClassificationEnum en : ClassificationEnum.values()) {
			//若大模型的结果能在已有的分类内命中 则直接确定该分类
			if (classifyType != null && classifyType.contains(en.getName())) {
				// The first enum constant, in declaration order, whose name appears anywhere in
				// the text wins. A reply naming two categories therefore takes the one declared
				// earlier.
				type = en.getValue();
				break;
			}
		}

		//若有更新问题 并且是跟进问句 则用大模型返回的更新问题覆盖原本入参
		if (StringUtils.isNotEmpty(newQuestion) && StringUtils.isNotEmpty(followUp)) {
			// Both a rewrite and a follow-up marker are needed; otherwise the original input is
			// kept.
			result.put("newInput", newQuestion);
			questionUpdate(newQuestion, identifyType, clientId);
		} else {
			result.put("newInput", input);
		}

		//最后输出的分类结果
		result.put("type", type);

		//传递动态思维链的分类信息
		if ("qing".equals(sendType)) {
			// The progress message is sent after the result is built and carries the final mapped
			// category.
			sendChainThinking(clientId, chatSessionId, type);
		}

		LOG.info("IndexClassificationAction IndexClassificationAction result {}", result);
		return result;
	}

	/**
	 * 获得内容和分类等json
	 *
	 * @param prompt_output 分类节点的提示词回复
	 */
	private JSONObject getClassifyType(String prompt_output) {
		// Returned as is when parsing fails, so callers always get a non-null object.
		JSONObject jsonObject = new JSONObject();
		//为空直接返回空json
		if (StringUtils.isEmpty(prompt_output)) {
			return jsonObject;
		}
		// Think content is removed first so that braces in it cannot shift the JSON bounds.
		String result = IndexTaskWorkflowHelper.removeThinkInfo(prompt_output);
		try {
			// The text runs from the first opening brace to the last closing brace. If either is
			// missing, indexOf or lastIndexOf gives -1, substring throws, and the catch leaves the
			// empty object.
			int start = result.indexOf("{");
			int end = result.lastIndexOf("}");
			jsonObject = JSONObject.parseObject(result.substring(start, end + 1));
		} catch (Exception e) {
			LOG.info("IndexClassificationAction IndexClassificationAction getClassifyType error", e);
		}
		LOG.info("IndexClassificationAction IndexClassificationAction getClassifyType jsonObject {}", jsonObject);
		return jsonObject;
	}

	/**
	 * 更新问题
	 *
	 * @param newQuestion  更新内容
	 * @param identifyType 标识
	 * @param clientId     clientId
	 */
	private void questionUpdate(String newQuestion, String identifyType, String clientId) {
		//获得当前问数的历史消息动态对象
		DynamicObject dynamicObject = ChatHistoryHelper.loadDyByIdentifyType(identifyType);

		// With no history record for this identifyType, the rewrite only goes into the result map.
		if (Objects.isNull(dynamicObject)) {
			return;
		}

		//获得当前指标的runId
		String runId = DistributedCacheHelper.get("wf_cwzdfx_" + clientId);

		//从聊天历史消息中过滤出该工作流的消息（即该问题被改写的那条消息）
		DynamicObjectCollection chatRow = dynamicObject.getDynamicObjectCollection("entryentity");
		// Only history rows from this run are considered.
		List<DynamicObject> collect = chatRow.stream().filter(chat -> runId.equals(chat.getString("runid"))).collect(Collectors.toList());

		for (DynamicObject chat : collect) {
			String msgtype = chat.getString("msgtype");
			//过滤出消息类型是“问题”/"跟进问句”
			if (!MsgTypeEnum.FOLLOW_UP.getValue().equals(msgtype) && !MsgTypeEnum.QUESTION.getValue().equals(msgtype)) {
				continue;
			}
			String content_tag = chat.getString("content_tag");
			if (StringUtils.isEmpty(content_tag)) {
				continue;
			}

			//设置用户发言tag和 文本的同步修改
			JSONArray jsonArray = JSONObject.parseArray(content_tag);
			// Only the first element of the tag array gets changeInput.
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			jsonObject.put("changeInput", newQuestion);
			// The edited array is serialized back into the field so that the later save keeps the
			// change.
			chat.set("content_tag", jsonArray.toJSONString());
		}
		LOG.info("IndexClassificationAction IndexClassificationAction questionUpdate success");
		// The whole record is saved in one call, even when no row was changed.
		SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
	}

	/**
	 * 发送分类信息
	 */
	private void sendChainThinking(String clientId, String chatSessionId, String classification) {
		// Marks the intent step as finished, using the label that ClassificationEnum maps to this
		// category.
		ChainThinkInfo thinkInfo = new ChainThinkInfo(ThinkCategoryType.INTENT, ClassificationEnum.getBridgeByValue(classification));
		ChainThinkingHelper.sendChainThinkingFinishedMsg(clientId, chatSessionId, thinkInfo);
		// Only index query and management diagnosis go on to the index step; for other categories
		// the chain ends after the intent step.
		if (ClassificationEnum.INDEX_QUERY.getValue().equals(classification) || ClassificationEnum.MANAGEMENT_DIAGNOSIS.getValue().equals(classification)) {
			ChainThinkingHelper.sendChainThinkingMsg(clientId, chatSessionId, ThinkCategoryType.INDEX);
		}
	}
}
