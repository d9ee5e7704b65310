package kd.fi.psa.assistant.formplugin.chart.event;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Handler contract for custom form events: the caller checks isSupport and calls process, passing
 * its plugin for view access, only for events that are accepted.
 */
public interface CustomEventProcessor {
    /**
     * 判断当前事件是否支持
     * @param args 事件参数
     * @return true 支持 false 不支持
     */
    boolean isSupport(CustomEventArgs args);

    /**
     * 事件处理
     * @param args 事件参数
     */
    void process(CustomEventArgs args, AbstractFormPlugin plugin);
}
