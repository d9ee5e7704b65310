/*
 * Business exception with a fixed message, raised when the number of dimension values hits a
 * limit.
 */
package kd.fi.psa.assistant.common.exception;

import kd.bos.exception.KDBizException;

public class DimValuesReachMaximumException extends KDBizException {
    private static final long serialVersionUID = 6211448705334856852L;
    /**
     * The no-argument constructor always uses the same English message and takes no detail about
     * which limit was reached.
     */
    public DimValuesReachMaximumException(){
        super("dimension values reach maximum");
    }
}
