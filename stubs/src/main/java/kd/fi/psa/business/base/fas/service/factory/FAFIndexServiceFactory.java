/*
 * Stand-in for the financial index service factory: hands out the index calculation replacement.
 */
package kd.fi.psa.business.base.fas.service.factory;

public class FAFIndexServiceFactory {

    private static final FAFIndexCalculateService CALCULATE_SERVICE = new FAFIndexCalculateService();

    public static FAFIndexCalculateService getCalculateService() {
        return CALCULATE_SERVICE;
    }
}
