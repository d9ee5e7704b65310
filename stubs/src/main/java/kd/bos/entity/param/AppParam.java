// Stand-in for the platform's application parameter key: application and organization (the view type and
// account book are taken but not used: the stand-in has one organization view and no account books).
// SystemParamServiceHelper reads parameters by it.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(appId, orgId);
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
