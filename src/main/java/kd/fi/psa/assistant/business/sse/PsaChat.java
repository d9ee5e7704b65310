/*
 * Serves a chat request over server-sent events by returning a blocking iterator at once and
 * filling it from background work. One pooled task subscribes to reply messages for this request
 * and pushes them into the iterator. A second task runs GptChatServiceImpl.processUserMsg on the
 * same JSON. The subscription task is submitted before the chat task.
 */
package kd.fi.psa.assistant.business.sse;

import kd.ai.httpsse.core.BlockingIterator;
import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.service.SSEService;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.assistant.business.sse.utils.SseMessageSubscriber;

/**
 * 财务智能助手聊天sse服务
 */
public class PsaChat implements SSEService {

    private static final Log log = LogFactory.getLog(PsaChat.class);

    /**
     * The caller reads from the returned iterator while both pooled tasks are still running. The
     * iterator is built with 300 * 1000, which is 300000.
     */
    public KIterator<String> call(String userMsgJson) {
        log.info("PsaChat sse threadName : {} , traceid : {} , 收到对话消息: {}", Thread.currentThread().getName(), RequestContext.get().getTraceId(), userMsgJson);
        //使用BlockingIterator
        BlockingIterator<String> rspMsgQueue = new BlockingIterator<>(300 * 1000);
        //异步订阅消息
        subscribe(userMsgJson, rspMsgQueue);
        //异步执行对话
        execute(userMsgJson);
        return rspMsgQueue;
    }

    private void subscribe(String userMsgJson, BlockingIterator<String> rspMsgQueue) {
        String threadName = Thread.currentThread().getName();
        // The request thread's name is captured before the task is handed off, so the pooled
        // thread's log line can name it. Exceptions are logged and not rethrown.
        ThreadPools.executeOnce("psa.subscribe.thread", () -> {
            try {
                log.info("PsaChat sse threadName : {} , traceid : {} ", threadName, RequestContext.get().getTraceId());
                SseMessageSubscriber sseMessageSubscriber = new SseMessageSubscriber();
                sseMessageSubscriber.subscribe(userMsgJson, rspMsgQueue);
            } catch (Exception e) {
                log.error("sse消息订阅服务异常", e);
            }
        });
    }

    private void execute(String userMsgJson) {
        IGptChatService gptChatService = new GptChatServiceImpl();
        String threadName = Thread.currentThread().getName();
        // A new service instance serves each request. processUserMsg handles its own errors, and
        // anything that still escapes is logged here.
        ThreadPools.executeOnce("psa.chat.thread", () -> {
            try {
                log.info("PsaChat sse threadName : {} , traceid : {}", threadName, RequestContext.get().getTraceId());
                gptChatService.processUserMsg(userMsgJson);
            } catch (Exception e) {
                log.error("sse对话服务异常", e);
            }
        });
    }

}
