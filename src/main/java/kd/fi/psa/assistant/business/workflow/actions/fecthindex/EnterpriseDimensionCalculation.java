/*
 * Computes capability scores, score changes, rankings and rank trends for enterprise evaluation
 * dimensions. singleComWeightedScoreFn averages the scored sub-entries of one dimension into an
 * EnterpriseSum using equal weights, capped at 5. sameSort and
 * comDimensionWeightedScoreIndustryRankSimFn then order a group of these results and assign
 * "rank/total" strings with a percentile rate. dimensionCalculation and enterpriseCalculation
 * compare a result with the previous month and previous year, filling in score differences and
 * rank trends. Scores travel as strings, where empty means no value, and are parsed into
 * BigDecimal only for arithmetic.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.common.enums.IndexChangeTrendEnum;
import kd.fi.psa.assistant.common.pojo.EnterpriseDimension;
import kd.fi.psa.assistant.common.pojo.EnterpriseSum;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度能力值计算
 */
@SuppressWarnings({"all"})
public class EnterpriseDimensionCalculation {

    private static final Log log = LogFactory.getLog(EnterpriseDimensionCalculation.class);

    /**
     * 维度能力值计算
     * @param dimensionDTO 当前维度
     * @param lastDimensionDTO 上月维度
     * @param lastYearDimensionDTO 上年维度
     * @param sameIndustryList 行业内所有企业的当前维度
     * @param decimalpoint 小数位数
     */
    public static void dimensionCalculation(EnterpriseDimension dimensionDTO, EnterpriseDimension lastDimensionDTO,
                                            EnterpriseDimension lastYearDimensionDTO,
                                            List<EnterpriseDimension> sameIndustryList,
                                            int decimalpoint) {
        log.info("计算企业能力dimensionCalculation 期间{} 当前行业{} 企业数{}",
                dimensionDTO.getPeriod(),
                dimensionDTO.getIndustry(),
                sameIndustryList.size());

        // 同比变化
        comWeightedScoreYearChangeFn(dimensionDTO, lastYearDimensionDTO,  decimalpoint);
        // 环比变化
        comWeightedScoreMonthChangeFn(dimensionDTO, lastDimensionDTO,  decimalpoint);
        // 上月排名
        if (lastDimensionDTO != null) {
            // industryRankTrendFn splits the current rank string, so dimensionDTO's rank must
            // already be set, for example by comDimensionWeightedScoreIndustryRankSimFn. The month
            // rank field receives the previous month's rank as is, not a difference.
            String monthTrend = industryRankTrendFn(dimensionDTO, lastDimensionDTO);
            dimensionDTO.setIndustryMonthRankTrend(monthTrend);
            dimensionDTO.setComWeightedScoreIndustryMonthRank(lastDimensionDTO.getComWeightedScoreIndustryRank());
        }
        // 去年排名
        if (lastYearDimensionDTO != null) {
            String yearTrend = industryRankTrendFn(dimensionDTO, lastYearDimensionDTO);
            dimensionDTO.setIndustryYearRankTrend(yearTrend);
            dimensionDTO.setComWeightedScoreIndustryYearRank(lastYearDimensionDTO.getComWeightedScoreIndustryRank());
        }

    }


    /**
     * 计算企业维度
     */
    public static void enterpriseCalculation(EnterpriseSum dto,
                                             EnterpriseSum lastDto,
                                             EnterpriseSum lastYearDto,
                                             List<EnterpriseSum> sameIndustryList,
                                             int decimalpoint) {
        // 同比变化
        comWeightedScoreYearChangeFn(dto, lastYearDto, decimalpoint);
        // 环比变化
        comWeightedScoreMonthChangeFn(dto, lastDto, decimalpoint);
        // 上月排名
        if (lastDto != null) {
            // Same steps as dimensionCalculation, applied to the aggregated EnterpriseSum. The
            // earlier-period ranks are copied over so the result shows both the old rank and the
            // trend.
            String monthTrend = industryRankTrendFn(dto, lastDto);
            dto.setIndustryMonthRankTrend(monthTrend);
            dto.setComWeightedScoreIndustryMonthRank(lastDto.getComWeightedScoreIndustryRank());
        }
        // 去年排名
        if (lastYearDto != null) {
            String yearTrend = industryRankTrendFn(dto, lastYearDto);
            dto.setIndustryYearRankTrend(yearTrend);
            dto.setComWeightedScoreIndustryYearRank(lastYearDto.getComWeightedScoreIndustryRank());
        }
    }


    /**
     * 获取单个维度下每个子维度的当月平均权重
     * 获取多个评价的综合分数的平均分数
     */
    public static EnterpriseSum singleComWeightedScoreFn(List<EnterpriseDimension> list, int decimalpoint) {

        // Only entries with a non-empty score count toward the average, so blank entries lower the
        // divisor instead of counting as zero.
        List<EnterpriseDimension> hasScoreList = list.stream()
                .filter(e -> !StringUtils.isEmpty(e.getComWeightedScore()))
                .collect(Collectors.toList());

        // With no scored entry, the summary copies the identifying fields from the first entry and
        // leaves every score empty. list must hold at least one element, because list.get(0) is
        // read on both paths.
        if (hasScoreList.isEmpty()) {
            EnterpriseSum enterpriseSum = new EnterpriseSum();
            enterpriseSum.setComWeightedScore("");
            enterpriseSum.setChangeType(list.get(0).getChangeType());
            enterpriseSum.setIndustry(list.get(0).getIndustry());
            enterpriseSum.setIndustryName(list.get(0).getIndustryName());
            enterpriseSum.setOrgnazition(list.get(0).getOrgnazition());
            enterpriseSum.setOrgnazitionName(list.get(0).getOrgnazitionName());
            enterpriseSum.setPeriod(list.get(0).getPeriod());
            enterpriseSum.setIsOnePointCalculation("");
            enterpriseSum.setIndustryComWeightedScore("");
            return enterpriseSum;
        }

        // 求同一维度下评价维度结果集的平均权重
        BigDecimal avgWeight = new BigDecimal(1).divide(
                new BigDecimal(hasScoreList.size()),
                decimalpoint + 4, RoundingMode.HALF_UP
        ).setScale(decimalpoint + 4, RoundingMode.HALF_UP);
        // 权重显示在明细
        String avgWeightRate = avgWeight.multiply(new BigDecimal(100))
                .setScale(decimalpoint + 4, RoundingMode.HALF_UP).
                stripTrailingZeros().
                toPlainString() + "%";

        // avgWeight is 1/n for the n scored entries at decimalpoint + 4 places. For example, n = 3
        // with decimalpoint 2 gives 0.333333, shown as 33.3333% after trailing zeros are stripped.
        // This string is set on every entry, including those without a score.
        list.forEach(e -> e.setEvaluateWeight(avgWeightRate));


        //3.0*0.33+4.23*0.33-0.2*0.33
        // 求平均权重的评价结果值
        List<BigDecimal> comScoreList = hasScoreList.stream()
                .map(e -> {
                    // Each score is multiplied by the weight and rounded before summing. The
                    // example 3.0, 4.23, -0.2 gives 0.999999 + 1.409999 - 0.066667 = 2.343331,
                    // stored as 2.34 at two decimal places.
                    BigDecimal comScore = BigDecimal.ZERO;
                    if (!StringUtils.isEmpty(e.getComWeightedScore())) {
                        comScore = new BigDecimal(e.getComWeightedScore()).multiply(avgWeight)
                                .setScale(decimalpoint + 4, RoundingMode.HALF_UP);
                    }
                    return comScore;
                }).collect(Collectors.toList());
        //是否仅一个评价结果
        List<Integer> isOnePointCalculation = hasScoreList.stream()
                .filter(e -> !StringUtils.isEmpty(e.getIsOnePointCalculation()))
                .map(a -> Integer.parseInt(a.getIsOnePointCalculation()))
                .collect(Collectors.toList());
        //只要存在多个评价结果，isOnePointCalculation值为0
        String min = isOnePointCalculation.isEmpty() ? "" : String.valueOf(Collections.min(isOnePointCalculation));

        // 求平均值，如果值大于5显示5
        BigDecimal comWeight = comScoreList.stream().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

        // min is the smallest flag among scored entries, so a single 0 makes the summary 0; it is
        // empty when no scored entry carries a flag. A sum above 5 is stored as "5"; any other sum
        // is rounded to decimalpoint places.
        EnterpriseSum enterpriseSum = new EnterpriseSum();
        enterpriseSum.setComWeightedScore(comWeight.compareTo(new BigDecimal(5)) > 0 ? "5" : comWeight.setScale(decimalpoint, RoundingMode.HALF_UP).toPlainString());
        enterpriseSum.setChangeType(list.get(0).getChangeType());
        enterpriseSum.setIndustry(list.get(0).getIndustry());
        enterpriseSum.setIndustryName(list.get(0).getIndustryName());
        enterpriseSum.setOrgnazition(list.get(0).getOrgnazition());
        enterpriseSum.setOrgnazitionName(list.get(0).getOrgnazitionName());
        enterpriseSum.setPeriod(list.get(0).getPeriod());
        enterpriseSum.setIsOnePointCalculation(min);

        // 行业维度评价结果的平均分
        hasScoreList = list.stream().filter(e -> !StringUtils.isEmpty(e.getIndustryComWeightedScore()))
                .collect(Collectors.toList());

        // The industry average reuses avgWeight, which came from the count of entries with a
        // company score. It sums only entries whose industry score is non-empty and applies the
        // same cap at 5.
        comScoreList = hasScoreList.stream()
                .map(e -> {
                    BigDecimal comScore = BigDecimal.ZERO;
                    if (!StringUtils.isEmpty(e.getIndustryComWeightedScore())) {
                        comScore = new BigDecimal(e.getIndustryComWeightedScore()).multiply(avgWeight)
                                .setScale(decimalpoint + 4, RoundingMode.HALF_UP);
                    }
                    return comScore;
                }).collect(Collectors.toList());

        comWeight = comScoreList.stream().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        enterpriseSum.setIndustryComWeightedScore(comWeight.compareTo(new BigDecimal(5)) > 0 ? "5" : comWeight.setScale(decimalpoint, RoundingMode.HALF_UP).toPlainString());

        return enterpriseSum;
    }

    /**
     * 同类型按行业综合得分由小到大排序
     */
    public static <T extends EnterpriseSum> void sameSort(List<T> sameKindList) {
        // Scores are compared by numeric value after every character other than digits and dots is
        // removed. A percent sign is ignored, and a leading minus is dropped as well, so -0.5
        // sorts as 0.5, and an empty score counts as 0. Order is ascending, lowest score first.
        Map<T, BigDecimal> cache = sameKindList.stream()
                .collect(Collectors.toMap(
                        obj -> obj,
                        obj -> new BigDecimal(StringUtils.defaultIfEmpty(obj.getIndustryComWeightedScore().replaceAll("[^0-9.]", ""), "0"))
                ));
        sameKindList.sort(Comparator.comparing(cache::get));
    }

    /**
     * 企业在同类型下的动态名次
     * 先排序，再在循环中判断是否与上个评价结果相同
     * 如果没有相同的评价结果，直接赋值排名，名次从1开始排
     * 如果有相同的评价结果，赋值上一次的排名
     * @param sameKindList 按得分降序
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends EnterpriseSum> void comDimensionWeightedScoreIndustryRankSimFn(List<T> sameKindList,
                                                                                            int decimalpoint) {
        // current holds the rank of the latest group of equal scores. Ties share the rank of the
        // group's first entry, and the next different score takes position i + 1, so scores 4.5,
        // 4.5, 3.0 give 1/3, 1/3, 3/3. Equality is a string comparison, so 4.5 and 4.50 count as
        // different.
        int current = 0;
        T preDto = null;
        for (int i = 0; i < sameKindList.size(); i++) {
            T dto = sameKindList.get(i);
            if (preDto != null && preDto.getIndustryComWeightedScore().equals(dto.getIndustryComWeightedScore())) {
                // The rate is (1 - rank / (total + 1)) x 100, rounded to decimalpoint places. For
                // 3/3 with decimalpoint 2 this is 1 - 0.750000, giving 25.00%. For 1/3 it gives
                // 75.00%, so no rank reaches 100%.
                dto.setComWeightedScoreIndustryRank(current + "/" + sameKindList.size());
                // 如2/4，c2=1-2/5=0.6
                BigDecimal comWeightedScoreIndustryRankRate = new BigDecimal(1).subtract(new BigDecimal(current).divide(
                        new BigDecimal(sameKindList.size())
                                .add(new BigDecimal(1)), decimalpoint + 4, RoundingMode.HALF_UP)
                ).multiply(new BigDecimal(100)).setScale(decimalpoint, RoundingMode.HALF_UP);
                dto.setComWeightedScoreIndustryRankRate(comWeightedScoreIndustryRankRate.toPlainString() + "%");
            } else {
                current = i+1;
                dto.setComWeightedScoreIndustryRank(current + "/" + sameKindList.size());
                // 如2/4，c2=1-2/5=0.6
                BigDecimal comWeightedScoreIndustryRankRate = new BigDecimal(1).subtract(new BigDecimal(current).divide(
                        new BigDecimal(sameKindList.size())
                                .add(new BigDecimal(1)), decimalpoint + 4, RoundingMode.HALF_UP)
                ).multiply(new BigDecimal(100)).setScale(decimalpoint, RoundingMode.HALF_UP);
                dto.setComWeightedScoreIndustryRankRate(comWeightedScoreIndustryRankRate.toPlainString() + "%");
                // preDto moves only when a new rank starts, so each tied entry is compared with
                // the first entry of its group.
                preDto = dto;
            }
        }
    }

    /**
     * 同比变化
     */
    public static <T extends EnterpriseSum> void comWeightedScoreYearChangeFn(T dto,
                                                                              T lastDto,
                                                                              int decimalpoint) {
        // The year change is the plain difference of the two scores rounded to decimalpoint
        // places, not a percentage: 3.20 now against 2.85 a year ago gives 0.35. It stays empty
        // when the earlier period or either score is missing.
        if (lastDto == null) {
            dto.setComWeightedScoreYearChange("");
            return;
        }
        String lastDtoScore = lastDto.getComWeightedScore();
        String dtoScore = dto.getComWeightedScore();
        if (StringUtils.isEmpty(lastDtoScore) || StringUtils.isEmpty(dtoScore)) {
            dto.setComWeightedScoreYearChange("");
            return;
        }
        BigDecimal lastDtoScoreNum = new BigDecimal(lastDtoScore);
        BigDecimal dtoScoreNum = new BigDecimal(dtoScore);
        BigDecimal yearChange = dtoScoreNum.subtract(lastDtoScoreNum)
                .setScale(decimalpoint, RoundingMode.HALF_UP);
        dto.setComWeightedScoreYearChange(yearChange.toPlainString());
    }

    /**
     * 环比变化
     */
    public static <T extends EnterpriseSum> void comWeightedScoreMonthChangeFn(T dto,
                                                                               T lastDto,
                                                                               int decimalpoint) {
        // Same rule as the year change, applied against the previous month, so 2.10 now against
        // 2.40 gives -0.30.
        if (lastDto == null) {
            dto.setComWeightedScoreMonthChange("");
            return;
        }
        String lastDtoScore = lastDto.getComWeightedScore();
        String dtoScore = dto.getComWeightedScore();
        if (StringUtils.isEmpty(lastDtoScore) || StringUtils.isEmpty(dtoScore)) {
            dto.setComWeightedScoreMonthChange("");
            return;
        }
        BigDecimal lastDtoScoreNum = new BigDecimal(lastDtoScore);
        BigDecimal dtoScoreNum = new BigDecimal(dtoScore);
        BigDecimal monthChange = dtoScoreNum.subtract(lastDtoScoreNum)
                .setScale(decimalpoint, RoundingMode.HALF_UP);
        dto.setComWeightedScoreMonthChange(monthChange.toPlainString());
    }

    /**
     * 企业在同类型的得分排名趋势
     * 与上期排名相比，名次变化超过3名显示上升或下降，否则持平
     */
    public static <T extends EnterpriseSum> String industryRankTrendFn(T dto,
                                                                       T lastDto) {
        if (lastDto == null) {
            return "";
        }
        // Only the part before the slash is compared, so a total that differs between periods does
        // not affect the trend.
        String rank = dto.getComWeightedScoreIndustryRank();
        String lastRank = lastDto.getComWeightedScoreIndustryRank();
        if (StringUtils.isEmpty(lastRank)) {
            return "";
        }
        String[] currentNums = rank.split("/");
        String[] lastNums = lastRank.split("/");
        if (currentNums.length > 0 && lastNums.length > 0) {
            BigDecimal current = new BigDecimal(currentNums[0]);
            BigDecimal last = new BigDecimal(lastNums[0]);
            // change is the last rank minus the current rank, so moving to a smaller rank number
            // is positive. Going from 8/20 to 3/20 gives 5, which is more than 3, so the trend is
            // RISE. A move of exactly 3 in either direction stays STABILIZE.
            BigDecimal change = last.subtract(current);
            IndexChangeTrendEnum indexChangeTrendEnum = change.compareTo(new BigDecimal(3)) > 0 ?
                    IndexChangeTrendEnum.RISE :
                    change.compareTo(new BigDecimal(-3)) < 0 ? IndexChangeTrendEnum.DECLINE : IndexChangeTrendEnum.STABILIZE;
            return indexChangeTrendEnum.getLabel();
        }
        return "";
    }

}
