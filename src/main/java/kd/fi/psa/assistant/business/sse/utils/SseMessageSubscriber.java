/*
 * Consumer side for one user message. It polls the client's cache queue, forwards entries into the
 * SSE response iterator, and stops once the finish flag is seen or about 300 seconds have passed.
 * Entries that don't end in "}" are treated as text fragments and merged into a buffer. The buffer
 * is emitted as one markdown message when it grows past 88 characters, when a JSON entry
 * arrives or after the final read, so streamed text goes out in larger chunks. Every write gets a "$$" suffix and is
 * followed by a 350 ms pause. In the end all of the client's cache keys are cleared and then the
 * iterator is finished, so a next chat on the same client starts with clean keys.
 */
package kd.fi.psa.assistant.business.sse.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.UserMsg;

import org.apache.commons.lang3.time.StopWatch;

public class SseMessageSubscriber {

    private static final Log log = LogFactory.getLog(SseMessageSubscriber.class);
    // 最大等待时间（秒）
    private static final long MAX_WAIT_TIME = 300;
    /**
     * Threshold for emitting merged text. For example, an 80-char buffer plus a 10-char fragment
     * gives 90 > 88, so it is sent at once.
     */
    private static final int MAX_CHAR_LENGTH = 88;

    public void subscribe(String userMsgJson, BlockingIterator<String> rspMsgQueue) {
        log.info("SseMessageSubscriber subscribe begin ");
        UserMsg userMsg = JSON.parseObject(userMsgJson, UserMsg.class);
        String clientId = userMsg.getClientId();
        String finishKey = "finish_chat_" + clientId;
        String messageKey = "message_queue_" + clientId;

        boolean isOver = false;
        try {
            // Holds at most one StringBuilder, the pending text buffer, which survives across poll
            // iterations and into the final read.
            List<StringBuilder> textMergetool = new ArrayList<>(2);
            StopWatch watch = new StopWatch();
            watch.start();
            do {
                // The flag is read before the list. On the iteration that sees it, one entry is
                // still handled, and the read after the loop picks up the rest.
                isOver = "true".equals(DistributedCacheHelper.getCache().get(finishKey));
                String[] messageArray = DistributedCacheHelper.getCache().getList(messageKey);
                // An empty queue means a 200 ms sleep. Otherwise only the first entry is handled
                // and index 0 is then removed, giving first-in, first-out delivery, one entry per
                // loop.
                if (messageArray == null || messageArray.length <= 0) {
                    Thread.sleep(200);
                }else {
                    String content = messageArray[0];
                    messageProcess(rspMsgQueue, content, textMergetool);
                    DistributedCacheHelper.getCache().removeListObject(messageKey, 0);
                }
            } while (!isOver && watch.getTime(TimeUnit.SECONDS) <= MAX_WAIT_TIME);
            watch.stop();
            // isOver后进行最后一次消息获取, 最后一次消息取到后及时发送
            String[] messageArray = DistributedCacheHelper.getCache().getList(messageKey);
            if (messageArray != null && messageArray.length > 0) {
                for (String content : messageArray) {
                    messageProcess(rspMsgQueue, content, textMergetool);
                }
            }
            if (!textMergetool.isEmpty()) {
                MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
                markdownAgentMsg.setContent(textMergetool.get(0).toString());
                textMergetool.clear();
                flush(rspMsgQueue, JSON.toJSONString(Collections.singletonList(markdownAgentMsg)));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs even on interruption or a runtime exception, so the client's keys are always
            // cleared and the response always ends.
            SseMessageSender.clear(clientId);
            rspMsgQueue.finish();
            log.info("SseMessageSubscriber subscribe end.");
        }
    }


    /**
     * A JSON entry first emits any pending text as a markdown message and then emits itself, so
     * text and structured messages keep their relative order.
     */
    private void messageProcess(BlockingIterator<String> rspMsgQueue, String content, List<StringBuilder> textMergetool ){
        if( isJson(content)){
            if( textMergetool.size() > 0){
                MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
                markdownAgentMsg.setContent(textMergetool.get(0).toString());
                textMergetool.clear();
                flush(rspMsgQueue, JSON.toJSONString(Collections.singletonList(markdownAgentMsg)));
            }
            flush(rspMsgQueue, content);
        }else{
            StringBuilder textMerge = null;
            if(textMergetool.isEmpty()){
                textMerge = new StringBuilder();
                textMergetool.add(textMerge);
            }else{
                textMerge = textMergetool.get(0);
            }
            textMerge.append(content);
            // Text is held until its length exceeds the threshold. A shorter buffer waits for more
            // fragments, the next JSON entry or the end of the stream.
            if(textMerge.length() > MAX_CHAR_LENGTH) {
                MarkdownAgentMsg markdownAgentMsg = new MarkdownAgentMsg();
                markdownAgentMsg.setContent(textMerge.toString());
                String message = JSON.toJSONString(Collections.singletonList(markdownAgentMsg));
                textMergetool.clear();
                flush(rspMsgQueue, message);
            }
        }
    }

    private void flush (BlockingIterator<String> rspMsgQueue,String content){
        if (ObjectUtils.isEmpty(content)) {
            return;
        }
        try {
            long sleepTime = 350;
            log.info("SseMessageSubscriber write : {}", content.length() > 5000 ? content.substring(0, 5000) : content);
            // Each write is followed by a 350 ms sleep, so ten writes take at least 3.5 s.
            rspMsgQueue.put(content + "$$");
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    private boolean isJson(String content) {
        // Classifies by the last characters only: "a}" counts as JSON, while "[1,2]" counts as
        // text. content must be non-null.
        return content.endsWith("}]") || content.endsWith("}");
    }


}
