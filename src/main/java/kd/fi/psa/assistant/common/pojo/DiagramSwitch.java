/*
 * Carries what DiagramsHelper.buildDiagramsDy needs to queue one psa_diagrams_data record for chart
 * switching: the drilling info's record number, index rows, index id and name, statistic and
 * statistics-parameter JSON objects, and the list the new record is added to.
 */
package kd.fi.psa.assistant.common.pojo;

/**
 * @Description: 图表切换信息
 */
public class DiagramSwitch extends DrillingInfo {
}
