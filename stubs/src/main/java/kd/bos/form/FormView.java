// Stand-in for the platform's form view, and for the browser: prints "[page <formId>] ..." for each thing a
// plugin sends to the page, keeps a page cache and one control per key, and keeps the data returned to the
// parent so the host can play the close callback.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.control.PageControl;

public class FormView implements IFormView {
    private final String formId;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, String> pageCache = new ConcurrentHashMap<>();
    private final Map<String, PageControl> controls = new ConcurrentHashMap<>();
    private volatile Object returnData;

    public FormView(String formId, Map<String, Object> customParams) {
        this.formId = formId;
        showParameter.setFormId(formId);
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
    }

    @Override
    public void close() {
        print("close");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        // Any key gives a control, made on first use and reused after that, so an unknown key
        // never yields null.
        return (T) controls.computeIfAbsent(key, k -> new PageControl(formId, k));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only IClientViewProxy is served, and its control calls are only printed; any other
        // service type gives null.
        if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = (key, method, args) -> print("invokeControlMethod " + key + "." + method + " "
                    + JSON.toJSONString(args, SerializerFeature.DisableCircularReferenceDetect));
            return type.cast(proxy);
        }
        return null;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        print("returnDataToParent " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        print("setVisible " + visible + " " + String.join(", ", Arrays.asList(keys)));
    }

    @Override
    public void showErrorNotification(String message) {
        print("showErrorNotification " + message);
    }

    @Override
    public void showTipNotification(String message) {
        print("showTipNotification " + message);
    }

    /**
     * Prints the request only: no child form opens, and its close callback runs only if the host
     * plays it.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        CloseCallBack cb = parameter.getCloseCallBack();
        print("showForm " + parameter.getFormId() + " openStyle="
                + JSON.toJSONString(parameter.getOpenStyle(), SerializerFeature.DisableCircularReferenceDetect)
                + " customParams=" + JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect)
                + " showClose=" + parameter.isShowClose() + (cb == null ? "" : " closeCallBack=" + cb.getActionId()));
    }

    // Host side: the data this form last returned to its parent (null if none).
    public Object getReturnData() {
        return returnData;
    }

    private void print(String text) {
        System.out.println("[page " + formId + "] " + text);
    }
}
