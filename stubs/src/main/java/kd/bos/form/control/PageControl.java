// Stand-in for the page's controls (iframe, label, custom control): prints each call with the control's key,
// as "[page <formId>] <key>.<method> ...", standing in for the browser.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.ext.form.control.CustomControl;

/**
 * One class answers for every control type, so any key can be cast to an iframe, label or custom
 * control; each call only prints.
 */
public class PageControl extends Control implements IFrame, Label, CustomControl {
    private final String formId;

    public PageControl(String formId, String key) {
        super(key);
        this.formId = formId;
    }

    @Override
    public void setSrc(String src) {
        print("setSrc", src);
    }

    @Override
    public void postMessage(IFrameMessage message) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", message.getType());
        msg.put("origin", message.getOrigin());
        msg.put("content", message.getContent());
        print("postMessage", JSON.toJSONString(msg, SerializerFeature.DisableCircularReferenceDetect));
    }

    @Override
    public void setText(String text) {
        print("setText", text);
    }

    @Override
    public void setData(Object data) {
        print("setData", JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }

    private void print(String method, String text) {
        System.out.println("[page " + formId + "] " + getKey() + "." + method + " " + text);
    }
}
