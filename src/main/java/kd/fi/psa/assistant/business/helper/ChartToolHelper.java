/*
 * Builds iframe messages that embed a chart form in the chat. Both builders give the iframe a
 * fixed style, a random id and the same target element. drawChart also picks a height from the
 * chart type and its parameters, and points the iframe at the mobile page with the parameters,
 * serialized as JSON and URL-encoded, in the query string.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.fi.psa.assistant.common.enums.ChartEnum;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.IframeAgentMsg;

/**
 * 图表绘制工具类
 */
public class ChartToolHelper {

    private static final Log log = LogFactory.getLog(ChartToolHelper.class);


    /**
     * Sets no src and uses a fixed 220px minimum height.
     */
    public static IframeAgentMsg drawBaseChart(){
        IframeAgentMsg msg = new IframeAgentMsg();
        Map<String, String> style = new HashMap<>(1);
        style.put("min-height","220px");
        style.put("position","relative");
        style.put("top","12px");
        style.put("border","0");
        msg.setStyle(style);
        msg.setType("iframe");
        msg.setEleId("boxflex");
        // A fresh UUID per message keeps iframe ids distinct when several charts share a page.
        msg.setIframeId(UUID.randomUUID().toString());
        return msg;
    }

    /**
     * 绘制图表
     * @param chartEnum 图表枚举类
     * @param map 生成图表所需的参数
     */
    public static AgentMsg drawChart(ChartEnum chartEnum,Map<String,Object> map){
        IframeAgentMsg msg = new IframeAgentMsg();
        Map<String, String> style = new HashMap<>(1);
        String height = heightCalculate(chartEnum,map)+"px";
        style.put("min-height",height);
        style.put("position","relative");
        style.put("top","12px");
        style.put("border","0");
        msg.setStyle(style);
        msg.setType("iframe");
        msg.setEleId("boxflex");
        msg.setIframeId(UUID.randomUUID().toString());

        JSONObject json = new JSONObject(map);
        String params = json.toJSONString();

        try {
            // If UTF-8 encoding fails, the error is logged and the raw JSON goes into the URL
            // unencoded.
            params = URLEncoder.encode(params,"utf-8");
        } catch (UnsupportedEncodingException e){
            log.error("图表插件encode参数出错: ",e);
        }
        // Resolved per call from the tenant of the current request context.
        String url = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        msg.setSrc(url+"/mobile.html?form="+chartEnum.getEntityName()+"&params="+ params);
        return msg;
    }

    /**
     * Returns the pixel height as a string: a historyList key adds room, and isOnePointCalculation
     * equal to "0" as text (so the number 0 also matches, a missing key does not) gives the
     * smaller size. Example: SIXABILITIES with historyList and isOnePointCalculation 1 yields 491.
     * Unknown chart types get 440.
     */
    private static String heightCalculate(ChartEnum chartEnum,Map<String,Object> map){
        String chartCode = chartEnum.getCode();
        if (ChartEnum.INDEXANALYSIS.getCode().equals(chartCode)) {
            if (map.containsKey("historyList")) {
                return "440";
            }
            return "205";
        }
        else if (ChartEnum.SIXABILITIES.getCode().equals(chartCode)) {
            if (map.containsKey("historyList")) {
                if ("0".equals(String.valueOf(map.get("isOnePointCalculation")))) {
                    return "455";
                }
                return "491";
            }
            if ("0".equals(String.valueOf(map.get("isOnePointCalculation")))) {
                return "200";
            }
            return "235";
        }
        else if (ChartEnum.OVERALLANALYSIS.getCode().equals(chartCode)) {
            if ("0".equals(String.valueOf(map.get("isOnePointCalculation")))) {
                return "312";
            }
            return "360";
        }
        return "440";
    }
}
