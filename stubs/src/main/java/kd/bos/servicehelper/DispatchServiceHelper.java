/*
 * Stand-in for the platform's cross-app service dispatch: invokeBizService(cloud, app, service,
 * method, args) calls the matching class of kd.ai.gai for the "ai"/"gai" services the code uses
 * (GaiMessageService, GaiService, GaiPrivacyService, GaiSKService); any other service is unknown.
 */
package kd.bos.servicehelper;

import kd.ai.gai.GaiMessageService;
import kd.ai.gai.GaiPrivacyService;
import kd.ai.gai.GaiSKService;
import kd.ai.gai.GaiService;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String call = appId + "." + serviceName + "." + methodName;
        switch (call) {
            case "gai.GaiMessageService.pushMessage":
                return GaiMessageService.pushMessage((String) args[0], (String) args[1]);
            case "gai.GaiService.stopChat":
                return GaiService.stopChat((String) args[0]);
            case "gai.GaiPrivacyService.isTenantAgree":
                return GaiPrivacyService.isTenantAgree();
            case "gai.GaiPrivacyService.isUserAgree":
                return GaiPrivacyService.isUserAgree();
            case "gai.GaiPrivacyService.signPrivacyAgreement":
                return GaiPrivacyService.signPrivacyAgreement((String) args[0], Boolean.TRUE.equals(args[1]));
            case "gai.GaiSKService.vectorSearch":
                return GaiSKService.vectorSearch((String) args[0]);
            default:
                throw new IllegalArgumentException("no service " + cloudId + "/" + call);
        }
    }
}
