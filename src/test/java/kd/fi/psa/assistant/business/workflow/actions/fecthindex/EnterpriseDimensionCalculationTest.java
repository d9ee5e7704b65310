/*
 * Checks the per-company summary of weighted scores when flags or scores are blank, and the order
 * that sameSort gives a group holding a blank summary.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.psa.assistant.common.pojo.EnterpriseDimension;
import kd.fi.psa.assistant.common.pojo.EnterpriseSum;

class EnterpriseDimensionCalculationTest {

    private static EnterpriseDimension entry(String score, String industryScore, String onePoint) {
        EnterpriseDimension entry = new EnterpriseDimension();
        entry.setComWeightedScore(score);
        entry.setIndustryComWeightedScore(industryScore);
        entry.setIsOnePointCalculation(onePoint);
        return entry;
    }

    @Test
    void summariesWithoutFlagsOrScoresStillSummariseAndSort() {
        // Scores 3 and 4 over a count of 2 average to (3 + 4) / 2 = 3.50; with blank flags, the
        // summary flag stays blank.
        EnterpriseSum unflagged = EnterpriseDimensionCalculation.singleComWeightedScoreFn(
                Arrays.asList(entry("3", "4", ""), entry("4", "2", "")), 2);
        assertEquals("3.50", unflagged.getComWeightedScore());
        assertEquals("", unflagged.getIsOnePointCalculation());

        EnterpriseSum unscored = EnterpriseDimensionCalculation.singleComWeightedScoreFn(Arrays.asList(entry("", "", "")), 2);
        List<EnterpriseSum> group = new ArrayList<>(Arrays.asList(unflagged, unscored));
        EnterpriseDimensionCalculation.sameSort(group);
        // sameSort reorders the list in place and puts the unscored summary ahead of the scored
        // one.
        assertEquals(Arrays.asList(unscored, unflagged), group);
    }
}
