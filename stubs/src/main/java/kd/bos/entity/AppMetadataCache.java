// Stand-in for the platform's application metadata cache: an application's info, whose id is its number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
