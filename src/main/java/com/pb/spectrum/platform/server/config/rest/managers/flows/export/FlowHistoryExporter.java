/*
 * Builds flow-history reports as files in the shared temp directory: a CSV file, that CSV packed
 * into a one-entry zip, or an xlsx workbook. createReportZipCsv calls createReportCsv, hands the
 * result to zip and deletes the CSV afterwards. createReportXLS streams rows through a POI
 * streaming workbook, writing each item and then its children directly beneath it, and can group
 * and hide those child rows. All formats use the same fourteen columns in the same order and the
 * same hours:minutes:seconds duration text; the instance's date formatter supplies the timestamp
 * part of every file name.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.export;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.rest.managers.flows.FlowHistoryException;
import com.pb.spectrum.platform.server.config.rest.managers.flows.items.HistoryItem;
import com.pb.spectrum.platform.server.config.rest.managers.flows.items.HistoryItemChild;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class FlowHistoryExporter {
    private static final String REPORT_NAME = "FlowReport";
    private static final String REPORT_EXT_CSV = ".csv";
    private static final String REPORT_EXT_XLS = ".xlsx";
    private static final String REPORT_ZIP_EXT = ".zip";
    private static final String SHEET_NAME = "Sheet1";
    private static final int BUFFER = 1024;

    /**
     * Column order here must match the order createReportCsv appends fields, fourteen in all;
     * REPORT_HEADERS repeats the names for the xlsx header row, and index n there is column n in
     * both row printers.
     */
    private static final String REPORT_HEADER = "ID,Name,User,Flow Type,Start Time,End Time," + "Duration,Status,Processed,Succeeded,Failed,"
            + "Malformed,Comment,Report";
    private static final String[] REPORT_HEADERS = {"ID", "Name", "User", "Flow Type", "Start Time", "End Time", "Duration", "Status", "Processed",
            "Succeeded", "Failed", "Malformed", "Comment", "Report"};

    /**
     * Excel number-format code for the start and end time cells, applied through dateStyle so Date
     * values display as date and time instead of a serial number.
     */
    private static final String CELL_DATE_FORMATTER = "m/d/yyyy h:mm AM/PM";
    /**
     * File-name timestamp with one-second resolution; createReportXLS also appends a random UUID
     * so two workbooks made in the same second get distinct names.
     */
    private final SimpleDateFormat statusDateFormatter = new SimpleDateFormat("ddMMyyyyHHmmss");
    
    /**
     * When true, child rows in the workbook are grouped under their parent row and start hidden.
     */
    private boolean groupActivity = true;


    /**
     * Create zip file of report
     */
    public File createReportZipCsv(List<HistoryItem> items) throws IOException {
        // This name is formatted separately from the one inside createReportCsv, so the zip name
        // and the CSV entry name can differ if a second boundary passes between the two calls.
        String fileName = REPORT_NAME + statusDateFormatter.format(new Date());
        File tmpFile = createReportCsv(items);
        File zipFile = new File(CommonSystemUtils.TMP_DIR, fileName + REPORT_ZIP_EXT);

        zip(tmpFile, zipFile);
        // Runs only after zip returns normally; if zip throws, the CSV is left in the temp
        // directory.
        tmpFile.delete();

        return zipFile;
    }

    /**
     * Write rows for report
     */
    public File createReportCsv(List<HistoryItem> items) throws IOException {
        String fileName = REPORT_NAME + statusDateFormatter.format(new Date());
        File csvFile = new File(CommonSystemUtils.TMP_DIR, fileName + REPORT_EXT_CSV);

        // FileWriter encodes with the platform default charset.
        BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile));
        try {
            writer.write(REPORT_HEADER);
            writer.newLine();

            // Prints at least two digits per field, zeros included; for example, a start and end
            // 3,725,000 ms apart give 1 hour, 2 minutes, 5 seconds, printed as 01:02:05.
            PeriodFormatter durationFormatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours()
                    .appendSeparator(":").appendMinutes().appendSeparator(":").appendSeconds().toFormatter();

            // iterate item received.
            for (HistoryItem item : items) {
                StringBuilder line = new StringBuilder();
                line.append(item.getFlowNum()).append(",");
                line.append(csv(item.getName())).append(",");
                line.append(csv(item.getUser())).append(",");
                line.append(csv(item.getFlowType())).append(",");
                // Times go through csv(), so the file holds each value's toString() text, not the
                // Excel date format used in the workbook.
                line.append(csv(item.getStartTime())).append(",");
                line.append(csv(item.getEndTime())).append(",");

                // Without both times the duration field is left empty, but the separator below is
                // still appended, so every line keeps fourteen fields.
                if ((item.getStartTime() != null) && (item.getEndTime() != null)) {
                    Period period = new Period(item.getStartTime().getTime(), item.getEndTime().getTime());
                    line.append(durationFormatter.print(period));
                }
                line.append(",");

                line.append(csv(item.getStatus())).append(",");
                line.append(item.getRecordsProcessed()).append(",");
                line.append(item.getRecordsSucceeded()).append(",");
                line.append(item.getRecordsFailed()).append(",");
                line.append(item.getRecordsMalformed()).append(",");
                // Comments are joined with a trailing space after each; a null or empty list
                // yields an empty field.
                StringBuilder comment = new StringBuilder();
                if (item.getComments() != null) {
                    for (String c : item.getComments()) {
                    	comment.append(c + " ");
                    }
                }
                line.append(csv(comment));
                line.append(",");
                line.append(item.getReportCount());

                writer.write(line.toString());
                writer.newLine();
            }

        } finally {
            // Closing in finally releases the file even if a write fails; the IOException still
            // reaches the caller.
            writer.close();
        }
        return csvFile;

    }

    /**
     * Turns null into an empty field; otherwise escapeCsv quotes any value containing a comma,
     * quote or line break and doubles inner quotes, so a"b,c becomes "a""b,c".
     */
    private static String csv(Object value) {
        return value == null ? "" : StringEscapeUtils.escapeCsv(value.toString());
    }

    /**
     * Create Excel Report.
     */
    public File createReportXLS(List<HistoryItem> items) throws FlowHistoryException {
        try {
            try (SXSSFWorkbook wb = new SXSSFWorkbook(BUFFER /* keep BUFFER rows in memory, exceeding rows will be flushed to disk */)) {
                String fileName = REPORT_NAME + statusDateFormatter.format(new Date()) + "_" + UUID.randomUUID();
                File xlsFile = new File(CommonSystemUtils.TMP_DIR, fileName + REPORT_EXT_XLS);
                wb.setCompressTempFiles(true);
                SXSSFSheet sheet = wb.createSheet(SHEET_NAME);
                sheet.setRandomAccessWindowSize(BUFFER);
                // Places each group's expand control on the row above the group, which is the
                // parent item's row.
                sheet.setRowSumsBelow(false);

                // Index of the next row to create; the header takes row 0, so items start at row
                // 1.
                int i = 0;

                //Set style: centered, thin bottom border, solid fill.
                CellStyle headerStyle = wb.createCellStyle();
                headerStyle.setAlignment((short) 2);
                headerStyle.setBorderBottom((short) 1);
                headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
                headerStyle.setFillForegroundColor((short) 44);
                headerStyle.setFillPattern((short) 1);

                CreationHelper createHelper = wb.getCreationHelper();
                CellStyle dateStyle = wb.createCellStyle();
                dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(CELL_DATE_FORMATTER));

                PeriodFormatter durationFormatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours()
                        .appendSeparator(":").appendMinutes().appendSeparator(":").appendSeconds().toFormatter();

                CellStyle hidden = wb.createCellStyle();
                hidden.setHidden(true);

                //Write header.
                Row row = sheet.createRow(i++);
                int c =0;
                for (String header : REPORT_HEADERS) {
                    Cell cell = row.createCell(c++);
                    cell.setCellValue(header);
                    cell.setCellStyle(headerStyle);
                }

                for (HistoryItem item : items) {
                    row = sheet.createRow(i++);
                    printItemXLSRow(item, row, dateStyle, durationFormatter);

                    // startGroup is the first child row, because the parent row was created at i -
                    // 1.
                    if ((item.getChildren() !=null) && (item.getChildren().size() > 0)) {
                        int startGroup = i;
                        for (HistoryItemChild childItem : item.getChildren()) {
                            row = sheet.createRow(i++);
                            // A child that wraps a full HistoryItem gets a complete item row;
                            // otherwise only the child's own fields are filled.
                            if (childItem.getItem() != null) {
                                printItemXLSRow(childItem.getItem(), row, dateStyle, durationFormatter);
                            } else {
                                printChildItemXLSRow(childItem, row, dateStyle, durationFormatter);
                            }
                        }

                        if (groupActivity) {
                            // Hides rows startGroup through i - 1 so each group starts collapsed;
                            // for example, a parent at row 1 with three children gives startGroup
                            // 2, hides rows 2 to 4 and leaves i at 5.
                            sheet.groupRow(startGroup, i);
                            for (int r = startGroup; r < i; r++) {
                                sheet.getRow(r).setZeroHeight(true);
                            }
                        }
                    }
                }

                //Write report.
                FileOutputStream fileOut = new FileOutputStream(xlsFile);
                // The stream is closed in finally whether or not the write succeeds.
                try {
                    wb.write(fileOut);
                    fileOut.flush();
                } finally {
                    fileOut.close();
                }
                // Deletes the temporary files that held flushed rows; the workbook itself is
                // closed by the try-with-resources block.
                wb.dispose();
                return xlsFile;
            }
        } catch (Exception e) {
        	// Every failure, I/O or POI, reaches the caller wrapped in FlowHistoryException.
        	throw new FlowHistoryException(e);
        }
    }

    /**
     * Print XLS Row
     */
    private void printItemXLSRow(HistoryItem item, Row row, CellStyle dateStyle, PeriodFormatter durationFormatter) {
    	//skip null item.
        if (item == null) {
            // A null item leaves the already created row with no cells.
            return;
        }
        // c walks columns 0 to 13 in REPORT_HEADERS order; the last cell uses c without
        // incrementing.
        int c = 0;
        Cell cell = row.createCell(c++);
        cell.setCellValue(item.getFlowNum());

        cell = row.createCell(c++);
        if (item.getName() != null) {
            cell.setCellValue(item.getName());
        }

        cell = row.createCell(c++);
        if (item.getUser() != null) {
            cell.setCellValue(item.getUser());
        }

        cell = row.createCell(c++);
        if (item.getFlowType() != null) {
            cell.setCellValue(item.getFlowType().toString());
        }

        cell = row.createCell(c++);
        // Date style is set even when the time is null, giving a blank but formatted cell.
        cell.setCellStyle(dateStyle);
        if (item.getStartTime() != null) {
            cell.setCellValue(item.getStartTime());
        }

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getEndTime() != null) {
            cell.setCellValue(item.getEndTime());
        }

        cell = row.createCell(c++);
        if ((item.getStartTime() != null) && (item.getEndTime() != null)) {
            Period period = new Period(item.getStartTime().getTime(), item.getEndTime().getTime());
            cell.setCellValue(durationFormatter.print(period));
        }

        cell = row.createCell(c++);
        if (item.getStatus() != null) {
        	String cellValue = item.getStatus().toString();
            // A succeeded status that carries at least one comment gets two asterisks appended to
            // its text.
            if ((item.getStatus() == FlowStatus.succeeded) && (item.getComments() != null) && (item.getComments().size() > 0)){
            	cellValue += "**";
            }	
            cell.setCellValue(cellValue);
        }
        
        cell = row.createCell(c++);
        cell.setCellValue(item.getRecordsProcessed());

        cell = row.createCell(c++);
        cell.setCellValue(item.getRecordsSucceeded());

        cell = row.createCell(c++);
        cell.setCellValue(item.getRecordsFailed());

        cell = row.createCell(c++);
        cell.setCellValue(item.getRecordsMalformed());
        
        cell = row.createCell(c++);
        // Each comment is followed by a newline, including the last one.
        String comment ="";
        if (item.getComments() != null) {
            for (String cmt : item.getComments()) {
            	comment += cmt + "\n";
            }
        }
        cell.setCellValue(comment);

        cell = row.createCell(c);
        cell.setCellValue(item.getReportCount());
    }

    /**
     * Print XLS Row
     */
    private void printChildItemXLSRow(HistoryItemChild item, Row row, CellStyle dateStyle, PeriodFormatter durationFormatter) {
    	//Skip if child item is NULL.
        if (item == null) {
            return;
        }
        // ID, user, flow type, the four counts and the report column are written as empty strings,
        // so child rows still have all fourteen cells while only name, times, duration, status and
        // comment carry data.
        int c = 0;

        Cell cell = row.createCell(c++);
        cell.setCellValue("");

        cell = row.createCell(c++);
        if (item.getName() != null) {
            cell.setCellValue(item.getName());
        }

        cell = row.createCell(c++);
        cell.setCellValue("");
        
        cell = row.createCell(c++);
        cell.setCellValue("");

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getStartTime() != null) {
            cell.setCellValue(item.getStartTime());
        }

        cell = row.createCell(c++);
        cell.setCellStyle(dateStyle);
        if (item.getEndTime() != null) {
            cell.setCellValue(item.getEndTime());
        }

        cell = row.createCell(c++);
        if ((item.getStartTime() != null) && (item.getEndTime() != null)) {
            Period period = new Period(item.getStartTime().getTime(), item.getEndTime().getTime());
            cell.setCellValue(durationFormatter.print(period));
        }

        cell = row.createCell(c++);
        if (item.getStatus() != null) {
            cell.setCellValue(item.getStatus());
        }

        
        cell = row.createCell(c++);
        cell.setCellValue("");

        cell = row.createCell(c++);
        cell.setCellValue("");

        cell = row.createCell(c++);
        cell.setCellValue("");

        cell = row.createCell(c++);
        cell.setCellValue("");
        
        cell = row.createCell(c++);
        if (item.getComment() != null) {
            cell.setCellValue(item.getComment());
        }

        cell = row.createCell(c);
        cell.setCellValue("");
    }

    /**
     * Compress the CSV File.
     */
    private boolean zip(File srcFile, File zipFile) throws IOException {
        // Opened before the try, so the finally block closes it directly when the ZipOutputStream
        // was never created; once wrapped, closing out also closes it.
        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            byte data[] = new byte[BUFFER];

            FileInputStream fi = new FileInputStream(srcFile);
            origin = new BufferedInputStream(fi, BUFFER);

            // The archive holds exactly one entry, named after the source file.
            ZipEntry entry = new ZipEntry(srcFile.getName());
            out.putNextEntry(entry);
            int count;

            // Copies in chunks of up to BUFFER bytes until read returns -1 at end of file.
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
                out.flush();
            }
            // These closes happen on success; the finally block repeats them so the streams are
            // also closed when copying fails.
            origin.close();
            out.flush();
            out.close();

            // Always true on return; failures surface only as the IOException thrown below.
            return true;
        } catch (Exception e) {
            // Any exception, checked or not, is rethrown wrapped in an IOException.
            throw new IOException(e);
        } finally {
            if (origin != null) {
                origin.close();
            }
            if (out != null) {
                out.close();
            } else {
                fileOutputStream.close();
            }
        }
    }
}
