/*
 * Derived analysis figures of one index row (IndexExcel): industry rank and median over the rows of
 * one industry group, budget execution rate, deviation, status and score, year and month growth,
 * rank change and rank score, regulatory objective status, the industry median's comparison and
 * its change against the same period last year, and the final rounding. Every method writes into
 * the rows it is given and returns nothing. Values are numeric strings, optionally ending in "%"
 * (percentage indexes); a result keeps the "%" when its source value had one, rates always end in
 * "%", and a figure that cannot be computed (missing or non-numeric input, zero divisor) is set to
 * "" so that MetricDynamicCalculation.getScaleValue reads it back without a throw. Rows whose
 * fields are null, such as the all-null placeholder passed for a missing prior or same-period row,
 * are passed over. Scores are on the 0 to 5 scale that EnterpriseDimensionCalculation averages.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.common.enums.AgentIndexEnum;
import kd.fi.psa.assistant.common.enums.CompareEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.GoalStatusEnum;
import kd.fi.psa.assistant.common.enums.GoalTypeEnum;
import kd.fi.psa.assistant.common.enums.IndexChangeTrendEnum;
import kd.fi.psa.assistant.common.pojo.IndexExcel;

import org.apache.commons.lang3.StringUtils;

public class IndexAnalysisDimensionCalculation {

    private static final Log logger = LogFactory.getLog(IndexAnalysisDimensionCalculation.class);

    /**
     * Top of the score scale; EnterpriseDimensionCalculation caps averaged scores at the same 5.
     */
    private static final BigDecimal FULL_SCORE = new BigDecimal(5);

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 行业排名：同一行业、指标、期间的各公司按评价类型排名，结果为名次
     * Rows with a numeric actual value are ordered by the evaluation type (higher-better
     * descending, lower-better ascending) and get their rank r as a number; equal values share the
     * rank of the first of them and the next value takes its position, so 9, 9, 7 give 1, 1, 3.
     * Each ranked row also gets its rank score 5 × (1 - r / (n + 1)), n being the number of ranked
     * rows, unrounded (indexIndustryRankScoreFn rounds it). An index without a direction (no
     * distinction or unknown type) gets no rank, and a row whose rank was fetched as a derived
     * value keeps it.
     */
    public static void indexIndustryRankSimFn(List<IndexExcel> sameList) {
        List<IndexExcel> ranked = new ArrayList<>(sameList.size());
        String evaluationType = null;
        for (IndexExcel dto : sameList) {
            if (toNumber(dto.getActualValue()) != null) {
                ranked.add(dto);
                evaluationType = dto.getIndexEvaluationType();
            }
        }
        if (ranked.isEmpty()) {
            return;
        }
        Comparator<IndexExcel> byValue = Comparator.comparing(dto -> toNumber(dto.getActualValue()));
        if (EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(evaluationType)) {
            ranked.sort(byValue.reversed());
        } else if (EvaluationTypeEnum.LOWERBETTER.getLabel().equals(evaluationType)) {
            ranked.sort(byValue);
        } else {
            logger.info("<cwzdfx>--指标评价类型【{}】不区分高低，不计算行业排名", evaluationType);
            return;
        }
        int rank = 0;
        BigDecimal preValue = null;
        for (int i = 0; i < ranked.size(); i++) {
            IndexExcel dto = ranked.get(i);
            BigDecimal value = toNumber(dto.getActualValue());
            if (preValue == null || preValue.compareTo(value) != 0) {
                rank = i + 1;
                preValue = value;
            }
            if (!hasFetched(dto, AgentIndexEnum.INDUSTRYRANKING)) {
                dto.setIndexIndustryRank(String.valueOf(rank));
                BigDecimal position = new BigDecimal(rank).divide(new BigDecimal(ranked.size() + 1), 10, RoundingMode.HALF_UP);
                dto.setIndexIndustryRankScore(score(BigDecimal.ONE.subtract(position)).toPlainString());
            }
        }
    }

    /**
     * 行业中位数：同组各公司实际值的中位数
     * The median of the group's numeric actual values (the mean of the two middle ones for an even
     * count), rounded half up to decimalpoint places, is set on every row of the group, followed by
     * each row's comparison with it. Example: 3, 8, 5, 10 give 6.5.
     */
    public static void indexIndustryMedianSimTrendFn(List<IndexExcel> sameList, int decimalpoint) {
        List<BigDecimal> values = new ArrayList<>(sameList.size());
        boolean percent = false;
        for (IndexExcel dto : sameList) {
            BigDecimal value = toNumber(dto.getActualValue());
            if (value != null) {
                values.add(value);
                percent = percent || isPercent(dto.getActualValue());
            }
        }
        if (values.isEmpty()) {
            return;
        }
        values.sort(Comparator.naturalOrder());
        int middle = values.size() / 2;
        BigDecimal median = values.size() % 2 == 1 ? values.get(middle)
                : values.get(middle - 1).add(values.get(middle)).divide(new BigDecimal(2), decimalpoint + 4, RoundingMode.HALF_UP);
        String medianStr = format(median, decimalpoint, percent);
        for (IndexExcel dto : sameList) {
            dto.setIndexIndustryMedian(medianStr);
            indexIndustryMedianTrendFn(dto);
        }
    }

    /**
     * 预算执行率 = 实际值 / 预算目标 × 100%
     * Example: actual 80 against a budget of 100 gives "80.00%" with two places.
     */
    public static void indexBudgetExcuteRateFn(IndexExcel dto, int decimalpoint) {
        dto.setIndexBudgetExcuteRate(rate(toNumber(dto.getActualValue()), toNumber(dto.getBudgetTargetValue()), decimalpoint, false));
    }

    /**
     * 预算目标达成状况
     * Reached when the actual value is at least the budget target, or at most the target for an
     * index whose goal is reached below the target. Without both values, a fetched or computed
     * execution rate is compared with 100% instead; with neither the status is "".
     */
    public static void indexBudgetExcuteRateTrendFn(IndexExcel dto) {
        BigDecimal actual = toNumber(dto.getActualValue());
        BigDecimal target = toNumber(dto.getBudgetTargetValue());
        if (actual == null || target == null) {
            actual = toNumber(dto.getIndexBudgetExcuteRate());
            target = HUNDRED;
        }
        if (actual == null) {
            dto.setIndexBudgetExcuteRateTrend("");
            return;
        }
        int compare = actual.compareTo(target);
        boolean reached = isGoalBelowTarget(dto) ? compare <= 0 : compare >= 0;
        dto.setIndexBudgetExcuteRateTrend(reached ? GoalStatusEnum.REACH.getLabel() : GoalStatusEnum.NOTREACH.getLabel());
    }

    /**
     * 预算执行偏差 = 实际值 - 预算目标
     * An amount in the index's own unit, negative when the actual value falls short of the
     * target; it keeps "%" for a percentage index.
     */
    public static void budgetExcuteDeviationFn(IndexExcel dto, int decimalpoint) {
        dto.setBudgetExcuteDeviation(difference(dto.getActualValue(), dto.getBudgetTargetValue(), decimalpoint));
    }

    /**
     * 预算执行率得分
     * 5 × achievement, kept within 0..5. Achievement is the execution rate / 100, or 100 / rate for
     * an index whose goal is reached below the target (any rate at or under zero then counts as
     * fully achieved). Example: a rate of 80% gives 4.00; a rate of 120% gives 5.00.
     */
    public static void budgetExcuteRateScoreFn(IndexExcel dto, int decimalpoint) {
        BigDecimal rate = toNumber(dto.getIndexBudgetExcuteRate());
        if (rate == null) {
            dto.setBudgetExcuteRateScore("");
            return;
        }
        BigDecimal achievement;
        if (isGoalBelowTarget(dto)) {
            achievement = rate.signum() <= 0 ? BigDecimal.ONE : HUNDRED.divide(rate, decimalpoint + 4, RoundingMode.HALF_UP);
        } else {
            achievement = rate.divide(HUNDRED, decimalpoint + 4, RoundingMode.HALF_UP);
        }
        dto.setBudgetExcuteRateScore(format(score(achievement), decimalpoint, false));
    }

    /**
     * 行业排名变动：上期名次 - 本期名次
     * lastDto's rank becomes lastIndexIndustryRank, the change is positive when the company moved
     * up (8 then 5 gives 3), and the trend is rise, decline or stable by its sign. Without
     * both ranks the change and trend are "".
     */
    public static void industryRankChangeFn(IndexExcel dto, IndexExcel lastDto) {
        String lastRank = Objects.toString(lastDto.getIndexIndustryRank(), "");
        dto.setLastIndexIndustryRank(lastRank);
        BigDecimal current = toNumber(dto.getIndexIndustryRank());
        BigDecimal last = toNumber(lastRank);
        if (current == null || last == null) {
            dto.setIndustryRankChange("");
            dto.setIndustryRankChangeTrend("");
            return;
        }
        BigDecimal change = last.subtract(current);
        dto.setIndustryRankChange(change.toPlainString());
        dto.setIndustryRankChangeTrend(trend(change));
    }

    /**
     * 行业排名得分 = 5 × (1 - 名次 / (总数 + 1))
     * The rank percentile of EnterpriseDimensionCalculation.comDimensionWeightedScoreIndustryRankSimFn
     * on the 0..5 scale, which indexIndustryRankSimFn sets with the rank (it knows the number of
     * ranked companies), rounded here: 1 of 3 gives 3.75, 3 of 3 gives 1.25, a sole company 2.50. A
     * row without a computed rank and score gets "".
     */
    public static void indexIndustryRankScoreFn(IndexExcel dto, int decimalpoint) {
        boolean ranked = toNumber(dto.getIndexIndustryRank()) != null && toNumber(dto.getIndexIndustryRankScore()) != null;
        dto.setIndexIndustryRankScore(ranked ? round(dto.getIndexIndustryRankScore(), decimalpoint) : "");
    }

    /**
     * 同比：差值 = 实际值 - 去年同期值，增幅 = 差值 / |去年同期值| × 100%，趋势按差值正负
     * Example: 120 against 100 gives a difference of 20, a rate of 20.00% and a rising trend.
     */
    public static void indexYearGrowRateFn(IndexExcel dto, int decimalpoint) {
        String[] growth = growth(dto.getActualValue(), dto.getYearGrowValue(), decimalpoint);
        dto.setYearGrowValueDiff(growth[0]);
        dto.setIndexYearGrowRate(growth[1]);
        dto.setIndexYearGrowRateTrend(growth[2]);
    }

    /**
     * 环比：与上期值比较，规则同 indexYearGrowRateFn
     */
    public static void indexMonthGrowRateFn(IndexExcel dto, int decimalpoint) {
        String[] growth = growth(dto.getActualValue(), dto.getMonthGrowValue(), decimalpoint);
        dto.setMonthGrowValueDiff(growth[0]);
        dto.setIndexMonthGrowRate(growth[1]);
        dto.setIndexMonthGrowRateTrend(growth[2]);
    }

    /**
     * 监管目标达成状况
     * Both values are compared at decimalpoint places: a higher-better index reaches the
     * regulatory objective at or above it, a lower-better one at or below it. An index without a
     * direction, or a missing value, gives "".
     */
    public static void regulatoryObjectivesAchievementFn(IndexExcel dto, int decimalpoint) {
        BigDecimal actual = toNumber(dto.getActualValue());
        BigDecimal objective = toNumber(dto.getRegulatoryObjectives());
        String evaluationType = dto.getIndexEvaluationType();
        boolean higherBetter = EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(evaluationType);
        if (actual == null || objective == null || (!higherBetter && !EvaluationTypeEnum.LOWERBETTER.getLabel().equals(evaluationType))) {
            dto.setRegObjectivesAchievement("");
            return;
        }
        int compare = actual.setScale(decimalpoint, RoundingMode.HALF_UP).compareTo(objective.setScale(decimalpoint, RoundingMode.HALF_UP));
        boolean reached = higherBetter ? compare >= 0 : compare <= 0;
        dto.setRegObjectivesAchievement(reached ? GoalStatusEnum.REACH.getLabel() : GoalStatusEnum.NOTREACH.getLabel());
    }

    /**
     * 与行业中位数相比：高于、低于或等于
     */
    public static void indexIndustryMedianTrendFn(IndexExcel dto) {
        BigDecimal actual = toNumber(dto.getActualValue());
        BigDecimal median = toNumber(dto.getIndexIndustryMedian());
        if (actual == null || median == null) {
            dto.setIndexIndustryMedianTrend("");
            return;
        }
        int compare = actual.compareTo(median);
        CompareEnum compareEnum = compare > 0 ? CompareEnum.HIGHER : compare < 0 ? CompareEnum.BELOW : CompareEnum.EQUALS;
        dto.setIndexIndustryMedianTrend(compareEnum.getLabel());
    }

    /**
     * 同期行业中位数及行业中位数同比变化
     * indIndusMedYearChange is the same-period row's industry median, and indIndusMedYearChangeRate
     * the change of the median against it (median - same-period median), both in the index's unit.
     */
    public static void indIndusMedYearChangeRateFn(IndexExcel dto, IndexExcel lastYearDto, int decimalpoint) {
        String lastMedian = lastYearDto.getIndexIndustryMedian();
        dto.setIndIndusMedYearChange(toNumber(lastMedian) == null ? "" : format(toNumber(lastMedian), decimalpoint, isPercent(lastMedian)));
        dto.setIndIndusMedYearChangeRate(difference(dto.getIndexIndustryMedian(), lastMedian, decimalpoint));
    }

    /**
     * 行业中位数同比增幅 = (中位数 - 同期中位数) / |同期中位数| × 100%
     */
    public static void industryMedianYearRateFn(IndexExcel dto, IndexExcel lastYearDto, int decimalpoint) {
        BigDecimal median = toNumber(dto.getIndexIndustryMedian());
        BigDecimal lastMedian = toNumber(lastYearDto.getIndexIndustryMedian());
        BigDecimal change = median == null || lastMedian == null ? null : median.subtract(lastMedian);
        dto.setIndustryMedianYearRate(rate(change, lastMedian, decimalpoint, true));
    }

    /**
     * 数值保留小数位
     * Rounds every value, rate, difference, median and score field half up to decimalpoint places,
     * keeping a "%"; empty and non-numeric text (status labels) stay as they are.
     */
    public static void decimalDto(IndexExcel dto, int decimalpoint) {
        dto.setActualValue(round(dto.getActualValue(), decimalpoint));
        dto.setYearGrowValue(round(dto.getYearGrowValue(), decimalpoint));
        dto.setMonthGrowValue(round(dto.getMonthGrowValue(), decimalpoint));
        dto.setBudgetTargetValue(round(dto.getBudgetTargetValue(), decimalpoint));
        dto.setRegulatoryObjectives(round(dto.getRegulatoryObjectives(), decimalpoint));
        dto.setIndexYearGrowRate(round(dto.getIndexYearGrowRate(), decimalpoint));
        dto.setIndexMonthGrowRate(round(dto.getIndexMonthGrowRate(), decimalpoint));
        dto.setIndexBudgetExcuteRate(round(dto.getIndexBudgetExcuteRate(), decimalpoint));
        dto.setYearGrowValueDiff(round(dto.getYearGrowValueDiff(), decimalpoint));
        dto.setMonthGrowValueDiff(round(dto.getMonthGrowValueDiff(), decimalpoint));
        dto.setBudgetExcuteDeviation(round(dto.getBudgetExcuteDeviation(), decimalpoint));
        dto.setIndexIndustryMedian(round(dto.getIndexIndustryMedian(), decimalpoint));
        dto.setIndIndusMedYearChange(round(dto.getIndIndusMedYearChange(), decimalpoint));
        dto.setIndIndusMedYearChangeRate(round(dto.getIndIndusMedYearChangeRate(), decimalpoint));
        dto.setIndustryMedianYearRate(round(dto.getIndustryMedianYearRate(), decimalpoint));
        dto.setBudgetExcuteRateScore(round(dto.getBudgetExcuteRateScore(), decimalpoint));
        dto.setIndexIndustryRankScore(round(dto.getIndexIndustryRankScore(), decimalpoint));
    }

    /**
     * Difference, rate and trend of value against base, each "" when it cannot be computed; the
     * rate is also "" for a zero base.
     */
    private static String[] growth(String value, String base, int decimalpoint) {
        BigDecimal current = toNumber(value);
        BigDecimal last = toNumber(base);
        if (current == null || last == null) {
            return new String[]{"", "", ""};
        }
        BigDecimal diff = current.subtract(last);
        // The trend reads the difference as shown, so a change that rounds to zero is stable.
        return new String[]{format(diff, decimalpoint, isPercent(value) || isPercent(base)),
                rate(diff, last, decimalpoint, true), trend(diff.setScale(decimalpoint, RoundingMode.HALF_UP))};
    }

    /**
     * numerator / divisor × 100 with a "%"; absolute divisor for growth rates. "" when either is
     * missing or the divisor is zero.
     */
    private static String rate(BigDecimal numerator, BigDecimal divisor, int decimalpoint, boolean absDivisor) {
        if (numerator == null || divisor == null || divisor.signum() == 0) {
            return "";
        }
        BigDecimal base = absDivisor ? divisor.abs() : divisor;
        return format(numerator.multiply(HUNDRED).divide(base, decimalpoint, RoundingMode.HALF_UP), decimalpoint, true);
    }

    private static String difference(String value, String base, int decimalpoint) {
        BigDecimal current = toNumber(value);
        BigDecimal last = toNumber(base);
        if (current == null || last == null) {
            return "";
        }
        return format(current.subtract(last), decimalpoint, isPercent(value) || isPercent(base));
    }

    private static String trend(BigDecimal change) {
        IndexChangeTrendEnum trendEnum = change.signum() > 0 ? IndexChangeTrendEnum.RISE
                : change.signum() < 0 ? IndexChangeTrendEnum.DECLINE : IndexChangeTrendEnum.STABILIZE;
        return trendEnum.getLabel();
    }

    private static BigDecimal score(BigDecimal fraction) {
        return FULL_SCORE.multiply(fraction.max(BigDecimal.ZERO).min(BigDecimal.ONE));
    }

    /**
     * GoalTypeEnum.LOW, stored as its label by IndexQueryUtil and MetricHelper (or as its code).
     */
    private static boolean isGoalBelowTarget(IndexExcel dto) {
        String goalType = dto.getTargetAchievementType();
        return GoalTypeEnum.LOW.getLabel().equals(goalType) || GoalTypeEnum.LOW.getCode().equals(goalType);
    }

    /**
     * A derived entry fetched from the base service (fetchtype "1") of the given type.
     */
    private static boolean hasFetched(IndexExcel dto, AgentIndexEnum type) {
        JSONArray deriveIndex = dto.getDeriveIndex();
        if (deriveIndex == null) {
            return false;
        }
        return deriveIndex.stream().filter(Objects::nonNull).map(item -> (JSONObject) item)
                .anyMatch(item -> "1".equals(item.getString("fetchtype")) && type.getValue().equals(item.getString("deriveIndextype")));
    }

    private static String round(String value, int decimalpoint) {
        BigDecimal number = toNumber(value);
        return number == null ? value : format(number, decimalpoint, isPercent(value));
    }

    private static String format(BigDecimal value, int decimalpoint, boolean percent) {
        return value.setScale(decimalpoint, RoundingMode.HALF_UP).toPlainString() + (percent ? "%" : "");
    }

    private static boolean isPercent(String value) {
        return value != null && value.contains("%");
    }

    /**
     * The number in a value string with its "%" removed, or null when empty or not a number.
     */
    private static BigDecimal toNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
