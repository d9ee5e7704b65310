/*
 * Maps assistant error codes to a localized message and a list of tips to show with it. The
 * messages are loaded through ResManager when the enum class initializes and stored as final
 * strings, so they stay in the language current at that time. getByCode resolves a code leniently
 * for whitespace and case, and throws for unknown codes, so callers get no null result.
 */
package kd.fi.psa.assistant.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public enum ErrorCodeMapping {

    FAILED_10001(
            "10001",
            ResManager.loadKDString("您当前查询的条件超出了我的处理能力，在我能力升级之前不妨参考以下建议。", "ErrorCodeMapping_0", "fi-psa-assistant"),
            Arrays.asList(TipEnum.OVERPOWER0, TipEnum.OVERPOWER1, TipEnum.OVERPOWER2)
    ),

    FAILED_10002(
            "10002",
            ResManager.loadKDString("缺少同比指标的“当期数据”，无法完成归因分析。",
                    "ErrorCodeMapping_1", "fi-psa-assistant")
            , Arrays.asList(TipEnum.LACKCURRENT0, TipEnum.LACKCURRENT1)
    ),

    FAILED_10003(
            "10003",
            ResManager.loadKDString("归因分析需要基于指标变动分析，由于未检测到指标变动，无法为您展开分析。",
                    "ErrorCodeMapping_2", "fi-psa-assistant")
            , Arrays.asList(TipEnum.UNCHANGE0, TipEnum.UNCHANGE1)
    ),

    FAILED_10004(
            "10004",
            ResManager.loadKDString("未找到相关指标血缘信息，建议以下操作：", "ErrorCodeMapping_3", "fi-psa-assistant")
            , Arrays.asList(TipEnum.NO_INDEX_TRACE0, TipEnum.NO_INDEX_TRACE1)
    ),

    /**
     * The message holds a %s placeholder that getDefaultContent returns unfilled; the caller has
     * to substitute the text, for example with String.format.
     */
    FAILED_10005(
            "10005",
            ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，建议以下操作：", "ErrorCodeMapping_4", "fi-psa-assistant")
            , Arrays.asList(TipEnum.INDEX_TRACE_NO_VALUE0, TipEnum.INDEX_TRACE_NO_VALUE1)
    ),

    // 当前问题暂不支持归因分析，在我能力升级之前不妨参考以下建议。
    FAILED_10006(
            "10006",
            ResManager.loadKDString("当前问题暂不支持归因分析，在我能力升级之前不妨参考以下建议。", "ErrorCodeMapping_5", "fi-psa-assistant"),
            Collections.singletonList(TipEnum.ADTRI0)
    ),

    // 当前指标没有配置指标管理的指标
    FAILED_10007(
            "10007",
            ResManager.loadKDString("当前指标未配置指标管理中的指标。", "ErrorCodeMapping_6", "fi-psa-assistant"),
            Collections.singletonList(TipEnum.ADTRNOICONFIG0)
    ),

    // 当前指标的预算数获取不到对应指标管理的指标
    FAILED_10008(
            "10008",
            ResManager.loadKDString("当前指标预算数未配置指标管理指标。", "ErrorCodeMapping_7", "fi-psa-assistant")
            , Collections.singletonList(TipEnum.ADTRNOICONFIG0)
    ),

    ;

    private final String errCode;
    private final String defaultContent;
    /**
     * Lists come from Arrays.asList or Collections.singletonList, so callers cannot add tips to
     * them; FAILED_10007 and FAILED_10008 share the same tip.
     */
    private final List<TipEnum> tipEnums;

    ErrorCodeMapping(String errCode, String content, List<TipEnum> tips) {
        this.errCode = errCode;
        this.defaultContent = content;
        this.tipEnums = tips;
    }

    public String getErrCode() {
        return errCode;
    }

    public List<TipEnum> getTipEnums() {
        return tipEnums;
    }

    public String getDefaultContent() {
        // The fallback text is used only when defaultContent is null.
        return StringUtils.defaultString(
                defaultContent,
                ResManager.loadKDString("无效错误码", "ErrorCodeMapping_8", "fi-psa-assistant")
        );
    }

    public static ErrorCodeMapping getByCode(String errCode) {
        // Trims and ignores case, so " 10001 " resolves to FAILED_10001; a null code throws
        // NullPointerException on trim, and unknown codes throw IllegalArgumentException whose
        // message is the localized text followed by "fi-psa-assistant" and the code.
        return Arrays.stream(ErrorCodeMapping.values())
                .filter(ec -> ec.errCode.equalsIgnoreCase(errCode.trim()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                                ResManager.loadKDString("无效错误码", "ErrorCodeMapping_8", "fi-psa-assistant")
                                + "fi-psa-assistant" + errCode
                        )
                );
    }
}
