/*
 * Builds a single-sheet xlsx file from column definitions and row arrays, uploads it to the
 * platform's temporary file cache, and returns a download URL that carries the session's CSRF
 * token. createExcel drives the whole process: createWorkbook supplies the sheet, getRow and
 * createCell place the header and data cells, and dataValueToString turns each value into text. As
 * a result, every cell is written as a string.
 */
package kd.fi.psa.assistant.business.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.session.SessionManager;
import kd.fi.psa.assistant.common.pojo.ExcelColumn;
import kd.fi.psa.assistant.common.utils.DateUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelHelper {
    /**
     * createWorkbook creates the sheet under this name and createExcel looks it up by the same
     * name, so both must use this constant.
     */
    private static final String SHEET_NAME = "sheet1";

    public static String createExcel(List<ExcelColumn> excelColumns, List<Object[]> excelDatas, String fileName) {
        try (SXSSFWorkbook workbook = createWorkbook()) {
            SXSSFSheet sheet1 = workbook.getSheet(SHEET_NAME);
            // 生成表头
            SXSSFRow titleRow = getRow(sheet1, 0);
            for (int i = 0; i < excelColumns.size(); i++) {
                ExcelColumn column = excelColumns.get(i);
                SXSSFCell cell = createCell(titleRow, i, null);
                cell.setCellValue(column.getName());
            }
            // 生成表数据
            for (int i = 0; i < excelDatas.size(); i++) {
                SXSSFRow dataRow = getRow(sheet1, i + 1);
                for (int j = 0; j < excelColumns.size(); j++) {
                    // Each row array is read by column position up to the column count. Extra
                    // trailing entries are ignored, and a shorter array throws, which ends up as
                    // the generic failure below.
                    Object[] data = excelDatas.get(i);
                    Object value = data[j];
                    SXSSFCell cell = createCell(dataRow, j, null);
                    cell.setCellValue(dataValueToString(value));
                }
            }
            String suffix = ".xlsx";
            // The workbook is streamed to a temp file because the cache upload takes an input
            // stream. The file is reopened for reading only after the output stream has closed, so
            // the whole xlsx is on disk. The temp file is deleted once it has been stored.
            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), suffix);
            try {
                try (
                    FileOutputStream fos = new FileOutputStream(temp);
                ) {
                    workbook.write(fos);
                }

                try (
                    FileInputStream fis = new FileInputStream(temp)
                ) {
                    // The stored name is fileName plus ".xlsx", and 60 is passed as the third argument
                    // of saveAsFullUrl. The returned link is this cache URL followed by
                    // "&kd_cs_ticket=" and the CSRF token of the current global session.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName + suffix, fis, 60);
                    String kdCsTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
                    return String.format("%s&kd_cs_ticket=%s", url, kdCsTicket);
                }
            } finally {
                temp.delete();
            }
        } catch (Exception e) {
            // Any failure, from a short row array to an I/O error, is reported with the same
            // localized message.
            throw new KDBizException(ResManager.loadKDString("生成excel文件失败。", "ExcelHelper_0", "fi-psa-assistant"));
        }
    }

    private static SXSSFWorkbook createWorkbook() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        workbook.createSheet(SHEET_NAME);
        return workbook;
    }

    /**
     * 获取行，下标从零开始。
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        // An existing row at the index is returned as is, so repeated calls for one index never
        // replace a row.
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 创建单元，下标从零开始。
     */
    private static SXSSFCell createCell(SXSSFRow row, int columnIndex, CellStyle style) {
        SXSSFCell cell = row.createCell(columnIndex);
        // Every call in this class passes null, so no cell styles are applied.
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }
    
    
    /**
     * A null becomes an empty cell, Strings pass through, and Dates go through
     * DateUtil.formatDate. Anything else uses toString, e.g. Integer 42 gives "42" and BigDecimal
     * 1.50 gives "1.50".
     */
    public static String dataValueToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String)value;
        } else if (value instanceof Date) {
            return DateUtil.formatDate((Date)value);
        }
        return value.toString();
    }
}
