/*
 * Stand-in for the host platform's AppParam (not the real one), written from this project's callers.
 * Names an application's parameters for one organisation.
 */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final long orgId;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
