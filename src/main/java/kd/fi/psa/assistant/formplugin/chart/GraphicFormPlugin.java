/*
 * Form plugin for a chart page that drives a custom control from the events its front end raises.
 * On the "mounted" event it loads a JSON payload by the "key" show parameter, from the local cache
 * or else from the matching psa_chart_data record, and hands the payload's "data" array to the
 * control. Every other event is passed to the lazily built processors whose isSupport accepts it.
 */
package kd.fi.psa.assistant.formplugin.chart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.formplugin.chart.event.CustomEventProcessor;
import kd.fi.psa.assistant.formplugin.chart.event.graphic.ComposeEventProcessor;
import kd.fi.psa.assistant.formplugin.chart.event.graphic.DiagramsDimEventProcessor;

public class GraphicFormPlugin extends AbstractFormPlugin{
    private static final Log log = LogFactory.getLog(GraphicFormPlugin.class);

    private static final String CUSTOMCONTROLAP="customcontrolap";
    private List<CustomEventProcessor> eventProcessors;


    /**
     * Built on first use and then reused by this plugin instance. The list order decides which
     * processor runs first when several accept one event.
     */
    public List<CustomEventProcessor> getEventProcessors() {
        if (eventProcessors == null) {
            eventProcessors = new ArrayList<>();
            eventProcessors.add(new ComposeEventProcessor());
            eventProcessors.add(new DiagramsDimEventProcessor());
        }
        return eventProcessors;
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        String eventName = args.getEventName();
        try{
            if("mounted".equals(eventName)){
                String key = (String) this.getView().getFormShowParameter().getCustomParam("key");
                try {
                    Object obj = LocalCacheHelper.getObject(key);
                    // 删除缓存中的key
                    LocalCacheHelper.remove(key);
                    if(Objects.isNull(obj)){
                       DynamicObject dynamicObject = QueryServiceHelper.queryOne("psa_chart_data", "cachedata_tag", new QFilter("number", "=",key).toArray());
                       obj = dynamicObject.getString("cachedata_tag");
                    }
                    log.info("<wf_cwzdfx>--图形展示库key：{}；{}",key,obj);
                    JSONObject cacheData = JSONObject.parseObject(String.valueOf(obj));
                    setCustomInfo(cacheData);
                }catch (Exception ex){
                    // Any failure while loading or parsing the payload is only logged, so the
                    // control is simply left without data.
                    log.error("<wf_cwzdfx>--指标卡片报错："+ex);
                }
            }else{
                // Not first-match: every processor that accepts the event runs, in list order.
                getEventProcessors().forEach(eventProcessor -> {
                    if (eventProcessor.isSupport(args)) {
                        eventProcessor.process(args, this);
                    }
                });
            }
        }catch (KDBizException e){
            // Business errors of the processors, including their parse errors, are logged and
            // passed on, so the platform shows their message to the user.
            log.error("customEvent error", e);
            throw e;
        }catch (Exception e){
            // Any other failure, such as an event without "append", is only logged.
            log.info("customEvent error", e);
        }

    }

    private void setCustomInfo(JSONObject cacheData) {
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        JSONArray data = cacheData.getJSONArray("data");
        customcontrol.setData(data);
    }
}
