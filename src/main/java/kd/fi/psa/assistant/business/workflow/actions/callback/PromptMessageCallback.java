/*
 * Collects a streamed model reply one PromptMessage chunk at a time. Each chunk's think text and
 * reply text go into separate buffers and are passed to overridable hooks, which do nothing here.
 * The thinking phase ends at the first chunk with empty think text: onLlmThinkFinished runs once,
 * and any later think text is ignored. getThink and getMessage return everything gathered so far.
 */
package kd.fi.psa.assistant.business.workflow.actions.callback;

import java.util.function.Consumer;

import kd.ai.sdk.model.prompt.PromptMessage;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 大模型思考回调
 * @className PromptMessageCallback
 */
public class PromptMessageCallback implements Consumer<PromptMessage> {
	/**
	 * 判断是否完成思考输出
	 */
	private boolean thinkFinished;
	/**
	 * 正在输出的 LLM 思考内容
	 */
	private final StringBuilder sbThink = new StringBuilder(256);
	/**
	 * 正在输出的 LLM 句子
	 */
	private final StringBuilder sbMessage = new StringBuilder(256);
	// region model response

	/**
	 * 大模型输出结果
	 */
	@Override
	public void accept(PromptMessage promptMessage) {
		// region llmThink
		final String llmThink = promptMessage.getLlmThink();
		// 判断 llmThink 是否结束
		if (StringUtils.isEmpty(llmThink)) {
			// !thinkFinished 保证回调只触发一次
			if (!thinkFinished) {
				// The flag is set before the hook runs, so a hook that feeds back into accept
				// cannot fire the finish event twice.
				this.thinkFinished = true;
				this.onLlmThinkFinished();
			}
		} else if (!this.thinkFinished) {
			// Think text only counts before the first empty chunk; text arriving after that is
			// dropped.
			this.sbThink.append(llmThink);
			// think 还没有结束就实时输出
			this.onLlmThink(llmThink);
		}
		// endregion
		// region llmMessage
		final String llmMessage = promptMessage.getLlmValue();
		// Reply text is gathered on every chunk, whatever the thinking state.
		if (StringUtils.isNotEmpty(llmMessage)) {
			this.sbMessage.append(llmMessage);
			this.onLlmMessage(llmMessage);
		}
		// endregion
	}

	// endregion
	// region callback

	/**
	 * 大模型回复的思考内容
	 *
	 * @param llmThink 思考内容
	 */
	public void onLlmThink(String llmThink) {
	}

	/**
	 * 大模型思考内容输出结束
	 */
	public void onLlmThinkFinished() {
	}

	/**
	 * 大模型回复的句子
	 *
	 * @param llmMessage 大模型输出信息
	 */
	public void onLlmMessage(String llmMessage) {
	}

	// endregion
	// region get
	public String getThink() {
		// A fresh snapshot on each call; it can be read part way through the stream.
		return this.sbThink.toString();
	}

	public String getMessage() {
		return this.sbMessage.toString();
	}
	// endregion
}
