/*
 * Builds a two-sheet .xlsx report in the temp directory from service-history summaries and
 * detailed history rows, and returns the written file. createReportXLS writes the first sheet
 * straight from the summaries. It then folds the detailed rows into per-service totals across all
 * accounts and into per-account, per-service totals, and hands both maps to summarySheet for the
 * second sheet. Rows are streamed through a POI SXSSFWorkbook, so only a window of rows is held in
 * memory while the sheets are filled.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service.history.export;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummary;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceTransactionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Each createReportXLS call builds, writes and disposes its own workbook; only the file-name
 * formatter lives on the instance.
 */
public class ServiceHistoryExporter {

    /**
     * The file name is this prefix, the creation time stamp, an underscore and a random UUID,
     * followed by REPORT_EXT_XLS.
     */
    private static final String REPORT_NAME = "TransactionReport";
    private static final String REPORT_EXT_XLS = ".xlsx";
    private static final String FIRST_SHEET_NAME = "Transactions Report";
    private static final String SECOND_SHEET_NAME = "Transactions History Report";

    /**
     * Serves as both the workbook's in-memory row window and each sheet's random-access window;
     * once a sheet holds more rows than this, the oldest are flushed to a temporary file and can
     * no longer be changed.
     */
    private static final int BUFFER = 1024;

    private static final String [] FIRST_REPORT_HEADERS =
            new String[] { "Name", "User", "Date", "Success", "Fail", "Error", "Total"};

    /**
     * The empty first header sits over column 0, which holds the "All users" label, account ids
     * and total labels, while service names go under Name.
     */
    private static final String [] SECOND_REPORT_HEADERS =
            new String[] {"", "Name", "Success", "Fail", "Error", "Total"};

    /**
     * Excel number-format code for the Date column, not a Java date pattern.
     */
    private static final String CELL_DATE_FORMATTER = "m/d/yyyy";

    /**
     * Formats the time stamp in the file name, day first down to seconds.
     */
    private final SimpleDateFormat statusDateFormatter = new SimpleDateFormat("ddMMyyyyHHmmss");

    /**
     * Writes the summaries as the first sheet and aggregates historyItems for the second; an
     * IOException while writing is wrapped as ServiceTransactionException.
     */
    public File createReportXLS(List<ServiceHistorySummary> items, List<ServiceHistory> historyItems) throws ServiceTransactionException {
        try {
            // The UUID keeps two reports made in the same second from sharing a name.
            String fileName = REPORT_NAME + statusDateFormatter.format(new Date()) + "_" + UUID.randomUUID();
            File xlsFile = new File(CommonSystemUtils.TMP_DIR, fileName + REPORT_EXT_XLS);

            SXSSFWorkbook wb = new SXSSFWorkbook(BUFFER);
            // Compresses the temporary files that hold rows flushed out of the in-memory window.
            wb.setCompressTempFiles(true);

            transactionsSheet(wb, items);

            // Keyed by service name across all accounts; the account id stored is the one from the
            // first row seen for that service.
            Map<String, ServiceHistory> allUsers = new HashMap<>();
            // Keyed by account id, then service name. Example: rows (svcA, acct1, 2 success, 1
            // fail) and (svcA, acct2, 3 success, 1 error) give allUsers svcA = 5/1/1, and perUser
            // acct1→svcA = 2/1/0, acct2→svcA = 3/0/1.
            Map<String, Map<String, ServiceHistory>> perUser = new HashMap<>();
            for (ServiceHistory item : historyItems) {
                ServiceHistory service = null;
                if (allUsers.containsKey(item.getServiceName())){
                    service =  allUsers.get(item.getServiceName());
                }else{
                    service = new ServiceHistory();
                    service.setServiceName(item.getServiceName());
                    service.setAccountId(item.getAccountId());
                    allUsers.put(item.getServiceName(), service);
                }
                // Counts add up across every row with the same service name, whatever its account.
                service.incrementSuccessCount(item.getSuccessCount());
                service.incrementFailureCount(item.getFailureCount());
                service.incrementErrorCount(item.getErrorCount());

                ServiceHistory servicePerUser = null;
                // Creates the account's inner map on first sight and then the service entry within
                // it, so each (account, service) pair has exactly one accumulator.
                if (perUser.containsKey(item.getAccountId())){
                    if(perUser.get(item.getAccountId()).containsKey(item.getServiceName())){
                        servicePerUser = perUser.get(item.getAccountId()).get(item.getServiceName());
                    }else{
                        servicePerUser = new ServiceHistory();
                        servicePerUser.setServiceName(item.getServiceName());
                        servicePerUser.setAccountId(item.getAccountId());
                        perUser.get(item.getAccountId()).put(item.getServiceName(), servicePerUser);
                    }
                }else{
                    perUser.put(item.getAccountId(), new HashMap<>());
                    servicePerUser = new ServiceHistory();
                    servicePerUser.setServiceName(item.getServiceName());
                    servicePerUser.setAccountId(item.getAccountId());
                    perUser.get(item.getAccountId()).put(item.getServiceName(), servicePerUser);
                }

                servicePerUser.incrementSuccessCount(item.getSuccessCount());
                servicePerUser.incrementFailureCount(item.getFailureCount());
                servicePerUser.incrementErrorCount(item.getErrorCount());
            }
            // Must follow the loop, because the second sheet reads the finished totals.
            summarySheet(wb, allUsers, perUser);

            FileOutputStream fileOut = new FileOutputStream(xlsFile);
            // Writing puts every row, including those already flushed to temporary files, into the
            // target file.
            wb.write(fileOut);
            fileOut.flush();
            fileOut.close();

            // Deletes the workbook's temporary files; it comes after write, which still needs
            // them.
            wb.dispose();

            return xlsFile;
        } catch (IOException e) {
            throw new ServiceTransactionException(e);
        }
    }

    /**
     * First sheet: a styled header row, then one row per summary in list order.
     */
    private void transactionsSheet(SXSSFWorkbook wb, List<ServiceHistorySummary> items){
        SXSSFSheet sheet = wb.createSheet(FIRST_SHEET_NAME);
        sheet.setRandomAccessWindowSize(BUFFER);
        sheet.setRowSumsBelow(false);
        int i = 0;

        CellStyle headerStyle = wb.createCellStyle();
        headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
        headerStyle.setBorderBottom(CellStyle.BORDER_THIN);
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

        CreationHelper createHelper = wb.getCreationHelper();

        CellStyle dateStyle = wb.createCellStyle();
        // Registers the m/d/yyyy format in the workbook so that styled cells show as dates rather
        // than serial numbers.
        dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(CELL_DATE_FORMATTER));

        Row row = sheet.createRow(i++);
        int c = 0;
        for (String header : FIRST_REPORT_HEADERS){
            Cell cell = row.createCell(c++);
            cell.setCellValue(header);
            cell.setCellStyle(headerStyle);
        }
        // Row index i is 1 here, since row 0 holds the headers.
        for (ServiceHistorySummary item : items){
            row = sheet.createRow(i++);
            printItemXLSRow(item, row, dateStyle);
        }
    }

    /**
     * Second sheet, top to bottom: headers, an "All users" label row, one row per service, a
     * "Total for All users:" row, then for each account a row with the account id, its service
     * rows and a "Total for <account>:" row. Both maps are walked in HashMap order, so the rows
     * are not sorted.
     */
    private void summarySheet(SXSSFWorkbook wb, Map<String, ServiceHistory> allUsers, Map<String, Map<String, ServiceHistory>> perUser){
        SXSSFSheet sheet = wb.createSheet(SECOND_SHEET_NAME);
        sheet.setRandomAccessWindowSize(BUFFER);
        sheet.setRowSumsBelow(false);
        int i = 0;

        CellStyle headerStyle = wb.createCellStyle();
        headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
        headerStyle.setBorderBottom(CellStyle.BORDER_THIN);
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

        Row row = sheet.createRow(i++);
        int c = 0;
        for (String header : SECOND_REPORT_HEADERS){
            Cell cell = row.createCell(c++);
            cell.setCellValue(header);
            cell.setCellStyle(headerStyle);
        }

        row = sheet.createRow(i++);
        Cell cell = row.createCell(0);
        cell.setCellValue("All users");

        // Summed from the rows as they are printed, so the total row matches the service rows
        // above it.
        ServiceHistory total = new ServiceHistory();
        for(Map.Entry<String, ServiceHistory> item :  allUsers.entrySet()){
            row = sheet.createRow(i++);
            printSummaryItemXLSRow(item.getValue(), row);

            total.incrementSuccessCount(item.getValue().getSuccessCount());
            total.incrementFailureCount(item.getValue().getFailureCount());
            total.incrementErrorCount(item.getValue().getErrorCount());
        }

        row = sheet.createRow(i++);
        printTotalItemXLSRow(total, row, "Total for All users:");

        for(Map.Entry<String, Map<String, ServiceHistory>> item : perUser.entrySet()){
            // Reset for each account so its total covers only that account's services.
            total = new ServiceHistory();
            row = sheet.createRow(i++);
            cell = row.createCell(0);
            cell.setCellValue(item.getKey());

            for(Map.Entry<String, ServiceHistory> itemUser : item.getValue().entrySet()){
                row = sheet.createRow(i++);
                printSummaryItemXLSRow(itemUser.getValue(), row);

                total.incrementSuccessCount(itemUser.getValue().getSuccessCount());
                total.incrementFailureCount(itemUser.getValue().getFailureCount());
                total.incrementErrorCount(itemUser.getValue().getErrorCount());
            }

            row = sheet.createRow(i++);
            printTotalItemXLSRow(total, row, "Total for "+item.getKey()+":");
        }
    }

    /**
     * A null item leaves the already created row empty; a null service, account or day leaves that
     * cell blank, and only a non-null day gets the date style.
     */
    private void printItemXLSRow(ServiceHistorySummary item, Row row, CellStyle dateStyle){
        if(item == null){ return; }
        int c = 0;
        Cell cell = row.createCell(c++);
        if(item.getService() != null){ cell.setCellValue(item.getService()); }
        cell = row.createCell(c++);
        if(item.getAccountID() != null){ cell.setCellValue(item.getAccountID()); }
        cell = row.createCell(c++);
        if(item.getDay() != null){ cell.setCellStyle(dateStyle); cell.setCellValue(item.getDay()); }
        cell = row.createCell(c++);
        cell.setCellValue(item.getSuccessCount());
        cell = row.createCell(c++);
        cell.setCellValue(item.getFailureCount());
        cell = row.createCell(c++);
        cell.setCellValue(item.getErrorCount());
        cell = row.createCell(c++);
        // The total is recomputed from the three counts; for example 5 success, 1 fail and 1 error
        // give 7.
        cell.setCellValue(item.getSuccessCount() + item.getFailureCount() + item.getErrorCount());
    }

    /**
     * Column 0 is created but left empty, so the service name falls under the Name header in
     * column 1.
     */
    private void printSummaryItemXLSRow(ServiceHistory item, Row row){
        if(item == null){ return; }
        int c = 0;
        Cell cell = row.createCell(c++);
        cell = row.createCell(c++);
        if(item.getServiceName() != null){ cell.setCellValue(item.getServiceName()); }
        cell = row.createCell(c++);
        cell.setCellValue(item.getSuccessCount());
        cell = row.createCell(c++);
        cell.setCellValue(item.getFailureCount());
        cell = row.createCell(c++);
        cell.setCellValue(item.getErrorCount());
        cell = row.createCell(c++);
        cell.setCellValue(item.getSuccessCount() + item.getFailureCount() + item.getErrorCount());
    }

    /**
     * The label goes in column 0 and column 1 stays empty, which lines the counts up with the
     * service rows above.
     */
    private void printTotalItemXLSRow(ServiceHistory total, Row row, String totalStr){
        int ctIdx = 0;
        Cell cell = row.createCell(ctIdx++);
        cell.setCellValue(totalStr);
        cell = row.createCell(ctIdx++);
        cell = row.createCell(ctIdx++);
        cell.setCellValue(total.getSuccessCount());
        cell = row.createCell(ctIdx++);
        cell.setCellValue(total.getFailureCount());
        cell = row.createCell(ctIdx++);
        cell.setCellValue(total.getErrorCount());
        cell = row.createCell(ctIdx++);
        cell.setCellValue(total.getSuccessCount() + total.getFailureCount() + total.getErrorCount());
    }

}
