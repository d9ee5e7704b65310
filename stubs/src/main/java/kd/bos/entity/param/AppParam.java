// Stand-in for the platform's application parameter key: the organization (the application, view type and
// account book are taken but not used: the stand-in has one application, one organization view and no
// account books).
// SystemParamServiceHelper reads parameters by it.
package kd.bos.entity.param;

public class AppParam {
    private Long orgId;

    public AppParam(String appId, Long orgId) {
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(appId, orgId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
