/*
 * Holds the two result lists of one attribution group, per-dimension results and per-index
 * results, and each getter creates its list on first call, so callers can add to it directly.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimensionAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexAttributionResult;

public class AttributionGroupResult {
    private List<DimensionAttributionResult> dimensionAttributionResults;
    private List<IndexAttributionResult> indexAttributionResults;

    /**
     * Never returns null: an absent list is replaced by an empty one, which later calls then
     * return. If the setter is given null, the next get creates a fresh list again.
     */
    public List<DimensionAttributionResult> getDimensionAttributionResults() {
        if (dimensionAttributionResults == null) {
            dimensionAttributionResults = new ArrayList<>(10);
        }
        return dimensionAttributionResults;
    }

    public void setDimensionAttributionResults(List<DimensionAttributionResult> dimensionAttributionResults) {
        this.dimensionAttributionResults = dimensionAttributionResults;
    }

    /**
     * Same lazy creation as the dimension list: never null, and the list returned is the stored
     * one, so additions show up in later calls.
     */
    public List<IndexAttributionResult> getIndexAttributionResults() {
        if (indexAttributionResults == null) {
            indexAttributionResults = new ArrayList<>(10);
        }
        return indexAttributionResults;
    }

    public void setIndexAttributionResults(List<IndexAttributionResult> indexAttributionResults) {
        this.indexAttributionResults = indexAttributionResults;
    }
}
