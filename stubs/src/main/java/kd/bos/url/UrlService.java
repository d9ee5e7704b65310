// Stand-in for the platform's URL service: the platform's address, from the system property
// "psa.platform.url" (default http://localhost:8080/ierp, this machine), without a trailing "/".
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        String url = System.getProperty("psa.platform.url", "http://localhost:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
