/*
 * Reads and signs the privacy agreement through the ai/gai GaiPrivacyService business service.
 * isAgreePrivacy gathers four flags into a map keyed by the public constants: whether the current
 * user is an admin, whether the tenant agreed, whether the user agreed, and whether any call
 * failed. autoAgreePrivacy signs the user privacy policy and reports success as a plain boolean.
 */
package kd.fi.psa.assistant.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description: 隐私协议工具
 */
public class PrivacyUtil {

    public static final String ISADMIN = "isAdmin";
    public static final String ERROR = "error";
    public static final String ADMINAGREE = "adminAgree";
    public static final String USERAGREE = "userAgree";

    public static final String CLOSEFSP = "closefsp";
    public static final String TENANT_CLOSEFSP = "tenantclosefsp";
    public static final String PRICACYTIPFSP = "pricacytipfsp";

    private PrivacyUtil(){

    }

    public static Map<String, Boolean> isAgreePrivacy() {
        Map<String, Boolean> params = new HashMap<>(2);
        // Every flag is preset to false, so callers always find all four keys, even when a call
        // throws part-way through.
        params.put(ISADMIN, Boolean.FALSE);
        params.put(ERROR, Boolean.FALSE);
        params.put(ADMINAGREE, Boolean.FALSE);
        params.put(USERAGREE, Boolean.FALSE);
        try {
            Boolean isAdmin = PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId());
            params.put(ISADMIN, isAdmin);
            Boolean isAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                    "isTenantAgree");
            params.put(ADMINAGREE, isAgree);
            // The user's own agreement is only asked for once the tenant has agreed; otherwise
            // USERAGREE stays false. A null tenant result fails on unboxing and is reported
            // through ERROR.
            if (isAgree) {
                Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                        "isUserAgree");
                params.put(USERAGREE, isUserAgree);
            }
        } catch (Exception ex) {
            params.put(ERROR, Boolean.TRUE);
        }
        return params;
    }

    public static boolean autoAgreePrivacy() {

        // Any exception, including a null result failing to unbox, makes the method return false
        // instead of propagating.
        try {
            boolean result =  (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                    "signPrivacyAgreement", new Object[]{"USER_PRIVACY_POLICY", true});

            return result;
        } catch (Exception ex) {
            return Boolean.FALSE;
        }
    }
}
