/*
 * A workflow node that passes its input map straight on as its output, so every variable reaches
 * the next node unchanged.
 */
package kd.fi.psa.assistant.business.workflow.actions.classification;

import java.util.Map;

import kd.fi.psa.assistant.mservice.AbstractGPTAction;

/**
  * @Description 最终回复节点
  * @className FinalizerAction
*/
public class FinalizerAction extends AbstractGPTAction {

	@Override
	public Map<String, String> action(String s, Map<String, String> map) {
		/*
		* 这里是一个变量传递节点。
		* 无论该变量入参的值是什么，其都原封不动的传至下一节点。例如：s1=A,s2=B传入，则s1=A,s2=B传出。
		* */
		return map;
	}
}
