/*
 * Drives the chart page's form plugin through its custom events and reads back what the plugin
 * sent to the page. open makes a plugin on a psa_graphic_mb view whose key parameter selects the
 * chart data. event fires a custom event on the customcontrolap control and returns the page
 * output captured by TestHost.page. reply parses the argument of the control method that the event
 * invoked. workbook opens the file behind a download URL and formats each cell as text. The tests
 * cover mounting; the compose detail, source and value-tree queries with their downloads; and the
 * statistics diagram events, including the errors raised for bad or missing data.
 */
package kd.fi.psa.assistant.formplugin.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.psa.assistant.TestHost;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;

/** The chart page: its chart data on mounting, the compose events and the statistics events. */
class GraphicFormPluginTest {

    @BeforeEach
    void load() throws Exception {
        TestHost.load("base.json", "pages.json");
    }

    /**
     * Each call gives a new plugin on a new view, so tests can open the same key again.
     */
    private static GraphicFormPlugin open(String key) {
        GraphicFormPlugin plugin = new GraphicFormPlugin();
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        plugin.setView(new FormView("psa_graphic_mb", params));
        return plugin;
    }

    private static String event(GraphicFormPlugin plugin, String eventName, String args) {
        // The captured page text is empty when the event sends nothing.
        return TestHost.page(() -> plugin.customEvent(new CustomEventArgs(plugin, "customcontrolap", eventName, args)));
    }

    /** The one argument of the control method the event invoked. */
    private static JSONObject reply(String page, String eventName) {
        String prefix = "invokeControlMethod customcontrolap." + eventName + " ";
        // Asserting first means a missing reply fails with the page shown, instead of indexOf
        // returning -1 and the substring slicing at the wrong place.
        assertTrue(page.contains(prefix), page);
        // The rest of the line is the JSON array of the method's arguments; the reply is its first
        // element.
        return JSONArray.parseArray(page.substring(page.indexOf(prefix) + prefix.length()).trim()).getJSONObject(0);
    }

    /** The rows of the workbook behind a download URL of the temp-file stand-in, as text. */
    private static List<List<String>> workbook(String url) throws Exception {
        // The file path is the URL's id parameter, cut at the next '&' and URL-decoded.
        String id = url.substring(url.indexOf("id=") + 3);
        id = id.contains("&") ? id.substring(0, id.indexOf('&')) : id;
        List<List<String>> rows = new ArrayList<>();
        // DataFormatter yields each cell as displayed, so numeric cells compare as text such as
        // "3000000".
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new File(URLDecoder.decode(id, StandardCharsets.UTF_8)))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void mountedSetsTheChartDataOfItsKeyFromTheCacheOrTheSavedRow() {
        String saved = event(open("chart-b"), "mounted", "{}");
        // 24 is the length of "customcontrolap.setData ", so the parse starts at the data array.
        // chart-b has nothing cached, so its two cards (7.50 and 8.10) come from the saved row.
        JSONArray data = JSONArray.parseArray(saved.substring(saved.indexOf("customcontrolap.setData ") + 24).trim());
        assertEquals(2, data.size());
        assertTrue(saved.contains("\"value\":\"7.50\"") && saved.contains("\"value\":\"8.10\""), saved);

        // A cache entry for chart-a is sent to the page as it stands.
        LocalCacheHelper.put("chart-a", Collections.singletonMap("data", Collections.singletonList("cached card")));
        assertTrue(event(open("chart-a"), "mounted", "{}").contains("customcontrolap.setData [\"cached card\"]"));
        // A second mount of chart-a sends the saved row's 9.00 rather than the cached card, so the
        // cache entry served only the first mount.
        assertTrue(event(open("chart-a"), "mounted", "{}").contains("\"value\":\"9.00\""));

        // With neither a cache entry nor a saved row, mounting sends nothing.
        assertEquals("", event(open("chart-none"), "mounted", "{}"));
    }

    @Test
    void composeDetailListsTheIndexByItsOtherDimensionsAndDownloadsIt() throws Exception {
        GraphicFormPlugin plugin = open("chart-a");
        // Shared by the query and the download: agent index 61, fas index 71, org 11, period
        // 202505.
        String params = "\"params\":{\"agentIndexId\":\"61\",\"fasIndexId\":\"71\",\"orgId\":\"11\",\"periodId\":\"202505\"}";
        // append.id comes back as the reply's id, which lets the page match the reply to the
        // component that asked.
        JSONObject detail = reply(event(plugin, "compose.queryIndexDetail", "{" + params + ",\"append\":{\"id\":\"ch-1\"}}"),
                "compose.queryIndexDetail");
        assertEquals("ch-1", detail.getString("id"));
        JSONArray rows = detail.getJSONObject("chart").getJSONArray("data");
        assertEquals(2, rows.size());
        assertEquals("Pumps", rows.getJSONObject(0).getString("productline.name"));
        // The query shows values in ten thousands: 3,000,000 becomes 300.00 and 1,000,000 becomes
        // 100.00, as the download's raw cells show.
        assertEquals("300.00", rows.getJSONObject(0).getString("_index_F_REV"));
        assertEquals("100.00", rows.getJSONObject(1).getString("_index_F_REV"));

        JSONObject filtered = reply(event(plugin, "compose.queryIndexDetail", "{" + params + ",\"filters\":[{\"type\":\"statistic_dim\","
                + "\"param\":{\"dimNumber\":\"productline\"},\"selectedValues\":[{\"value\":\"32\"}]}],\"append\":{\"id\":\"ch-1\"}}"),
                "compose.queryIndexDetail");
        assertEquals(1, filtered.getJSONObject("chart").getJSONArray("data").size());
        assertEquals("Service", filtered.getJSONObject("chart").getJSONArray("data").getJSONObject(0).getString("productline.name"));

        JSONObject download = reply(event(plugin, "compose.downloadIndexDetail", "{" + params + ",\"append\":{\"id\":\"ch-1\"}}"),
                "compose.downloadIndexDetail");
        assertEquals("ch-1", download.getString("id"));
        List<List<String>> sheet = workbook(download.getString("url"));
        // The detail download names every dimension and keeps the raw amounts.
        assertEquals(List.of("Organization", "Period", "Product line", "Revenue"), sheet.get(0));
        assertEquals(List.of("Branch A", "2025-05", "Pumps", "3000000"), sheet.get(1));
        assertEquals(List.of("Branch A", "2025-05", "Service", "1000000"), sheet.get(2));

        // Arguments without params fail with the parse error for the detail query parameters.
        assertEquals("解析“查询维度构成明细参数”失败。",
                assertThrows(KDBizException.class, () -> event(plugin, "compose.queryIndexDetail", "{}")).getMessage());
    }

    @Test
    void composeSourceSumsTheModelRowsAndTheValueTreeShowsTheIndexWithItsGrowth() throws Exception {
        GraphicFormPlugin plugin = open("chart-a");
        // Model rows of fas index 72 for org 11 in period 202505, summed per row with thousands
        // separators and two decimals.
        JSONObject source = reply(event(plugin, "compose.queryIndexSource", "{\"params\":{\"agentIndexId\":\"61\",\"fasIndexId\":\"72\","
                + "\"filters\":[{\"param\":{\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"11\"}]},"
                + "{\"param\":{\"dimNumber\":\"period\"},\"selectedValues\":[{\"value\":\"202505\"}]}]},\"append\":{\"id\":\"src-1\"}}"),
                "compose.queryIndexSource");
        assertEquals("src-1", source.getString("id"));
        JSONArray rows = source.getJSONObject("chart").getJSONArray("data");
        assertEquals("3,000,000.00", rows.getJSONObject(0).getString("amount"));
        assertEquals("1,000,000.00", rows.getJSONObject(1).getString("amount"));

        JSONObject clicked = reply(event(plugin, "compose.queryIndexSource", "{\"params\":{\"fasIndexId\":\"71\"},\"append\":{\"id\":\"src-2\","
                + "\"currentId\":\"72\",\"currentRow\":{\"org\":\"11\",\"period\":\"202505\",\"productline\":\"32\",\"_index_F_REV\":\"100.00\"}}}"),
                "compose.queryIndexSource");
        assertEquals(1, clicked.getJSONObject("chart").getJSONArray("data").size());
        assertEquals("1,000,000.00", clicked.getJSONObject("chart").getJSONArray("data").getJSONObject(0).getString("amount"));

        // The source download filters by dimFilters and writes raw member ids, unlike the detail
        // download; a header plus two rows gives 3.
        JSONObject download = reply(event(plugin, "compose.downloadIndexSource", "{\"params\":{\"fasIndexId\":\"72\","
                + "\"dimFilters\":{\"org\":[\"11\"]}},\"append\":{\"id\":\"src-1\"}}"), "compose.downloadIndexSource");
        List<List<String>> sheet = workbook(download.getString("url"));
        assertEquals(List.of("Organization", "Period", "Product line", "Amount"), sheet.get(0));
        assertEquals(List.of("11", "202505", "31", "3000000"), sheet.get(1));
        assertEquals(3, sheet.size());

        // The value tree of fas index 71 under tree number 51, with org, period and product-line
        // filters.
        JSONObject tree = reply(event(plugin, "compose.queryValueTreeData", "{\"params\":{\"agentIndexId\":\"61\",\"fasIndexId\":\"71\","
                + "\"orgNumber\":\"org\",\"periodNumber\":\"period\",\"filters\":["
                + "{\"param\":{\"dimId\":\"21\",\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"12\"}]},"
                + "{\"param\":{\"dimId\":\"22\",\"dimNumber\":\"period\"},\"selectedValues\":[{\"value\":\"202505\"}]},"
                + "{\"param\":{\"dimId\":\"23\",\"dimNumber\":\"productline\"},\"selectedValues\":[{\"value\":\"31\"}]},"
                + "{\"param\":{\"dimNumber\":\"index_tree_number\"},\"selectedValues\":[{\"value\":\"51\"}]}]},"
                + "\"filters\":[{\"param\":{\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"11\"}]}],\"append\":{\"id\":\"tree-1\"}}"),
                "compose.queryValueTreeData");
        assertEquals("tree-1", tree.getString("id"));
        JSONObject node = tree.getJSONObject("chart").getJSONArray("indexes").getJSONObject(0);
        // The node's value is 300.00, and its first extra figure is a growth of +25.00.
        assertEquals("300.00", node.getJSONObject("original").getString("value"));
        assertEquals("+25.00", node.getJSONArray("other").getJSONObject(0).getString("value"));
    }

    @Test
    void statisticsAreFilteredSwitchedSortedAndDownloaded() throws Exception {
        GraphicFormPlugin plugin = open("chart-a");
        // The diagram offers org and product line as statistics dimensions out of three dimensions
        // in all.
        JSONObject init = reply(event(plugin, "dimension.diagram.init", "{\"append\":{\"id\":\"diag-1\"}}"), "dimension.diagram.init");
        assertEquals(List.of("org", "productline"), init.getJSONArray("statisticsDimension").toJavaList(String.class));
        assertEquals(3, init.getJSONArray("dimensions").size());

        // A product-line filter for Pumps (31), reused by the table and the download.
        String pumps = "\"filters\":[{\"param\":{\"dimId\":\"23\",\"dimNumber\":\"productline\"},\"selectedValues\":[{\"value\":\"31\"}]}]";
        // With Pumps only, two org rows remain, and each share is its value over their total: 300
        // / (300 + 150) = 66.67%.
        JSONObject table = reply(event(plugin, "dimension.diagram.filter", "{\"append\":{\"id\":\"diag-1\",\"indexId\":\"Revenue\","
                + "\"type\":\"Table\",\"types\":[\"Table\",\"Bar\"]}," + pumps + "}"), "dimension.diagram.filter");
        JSONArray rows = table.getJSONObject("chart").getJSONArray("data");
        assertEquals(2, rows.size());
        assertEquals("300.00", rows.getJSONObject(0).getString("expand!@#.value"));
        assertEquals("66.67%", rows.getJSONObject(0).getString("expand!@#.rate"));

        // A pie with an org filter gives two slices, the first at 150.00.
        JSONObject pie = reply(event(plugin, "switch.pie", "{\"append\":{\"id\":\"diag-1\",\"indexId\":\"Revenue\",\"type\":\"Pie\"},"
                + "\"filters\":[{\"param\":{\"dimId\":\"21\",\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"12\"}]}]}"), "switch.pie");
        assertEquals("Pie", pie.getString("type"));
        JSONArray slices = pie.getJSONObject("chart").getJSONObject("series").getJSONArray("data");
        assertEquals(2, slices.size());
        assertEquals("150.00", slices.getJSONObject(0).getString("value"));
        // Without filters the bar chart includes the 300.00 value.
        JSONObject bar = reply(event(plugin, "switch.bar", "{\"append\":{\"id\":\"diag-1\",\"indexId\":\"Revenue\",\"type\":\"Bar\"}}"), "switch.bar");
        assertTrue(bar.getJSONObject("chart").toString().contains("\"300.00\""), bar.toString());

        // Unfiltered, the four rows (two orgs by two product lines) sort ascending from 50.00 to
        // 300.00.
        JSONObject sorted = reply(event(plugin, "render.diagram.sort", "{\"append\":{\"id\":\"diag-1\",\"indexId\":\"Revenue\","
                + "\"sort\":[{\"sort\":\"asc\"}]}}"), "render.diagram.sort");
        JSONArray sortedRows = sorted.getJSONObject("chart").getJSONArray("data");
        assertEquals("50.00", sortedRows.getJSONObject(0).getString("expand!@#.value"));
        assertEquals("300.00", sortedRows.getJSONObject(3).getString("expand!@#.value"));

        // The download keeps the Pumps filter and sorts descending, and adds a share column next
        // to the value.
        JSONObject download = reply(event(plugin, "render.diagram.download", "{\"append\":{\"id\":\"diag-1\",\"indexId\":\"Revenue\","
                + "\"sort\":[{\"sort\":\"desc\"}]}," + pumps + "}"), "render.diagram.download");
        assertEquals("diag-1", download.getString("id"));
        List<List<String>> sheet = workbook(download.getString("url"));
        assertEquals(List.of("Organization", "Period", "Product line", "Revenue", "占比"), sheet.get(0));
        assertEquals(List.of("Branch A", "2025-05", "Pumps", "300.00", "66.67%"), sheet.get(1));
        assertEquals(List.of("Branch B", "2025-05", "Pumps", "150.00", "33.33%"), sheet.get(2));

        // An unknown chart id fails with the error that the current data does not exist.
        assertEquals("当前数据不存在。", assertThrows(KDBizException.class,
                () -> event(plugin, "dimension.diagram.init", "{\"append\":{\"id\":\"diag-none\"}}")).getMessage());
        // Empty arguments to switch.bar send nothing to the page.
        assertEquals("", event(plugin, "switch.bar", "{}"));
        // A filter on org 99 matches no row, so the download fails instead of writing an empty
        // sheet.
        assertEquals("当前数据不存在，无法下载数据。", assertThrows(KDBizException.class, () -> event(plugin, "render.diagram.download",
                "{\"append\":{\"id\":\"diag-1\"},\"filters\":[{\"param\":{\"dimNumber\":\"org\"},\"selectedValues\":[{\"value\":\"99\"}]}]}"))
                .getMessage());
    }
}
