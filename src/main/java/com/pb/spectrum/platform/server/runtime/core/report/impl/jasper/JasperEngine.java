/*
 * Compiles Jasper templates and turns them into report bytes. createTemplate compiles template XML
 * bytes into a JasperReportTemplate. generateReport converts the caller's parameter values to the
 * classes the template declares, then fills the report through the first registered
 * JasperReportFiller that accepts the properties. It then exports the result to html, pdf or txt
 * in memory. The constructor extends Jasper's compiler classpath and creates temp directories, and
 * a failure there aborts construction.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateParameter;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.runtime.core.report.impl.ReportEngine;
import com.pb.spectrum.platform.server.runtime.core.util.ClassPath;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements {@link ReportEngine} by using the Jasper Reports library.
 */
public class JasperEngine implements ReportEngine {

    private static final Log log = LogFactory.getLog(JasperEngine.class);

    /**
     * A standard Jasper property that lets filling and exporting go on when a font used by the
     * report is not installed.
     */
    private static final String JASPER_IGNORE_MISSING_FONT = "net.sf.jasperreports.awt.ignore.missing.font";

    /**
     * Passed to JRFileVirtualizer as the number of filled pages kept in memory; pages beyond the
     * first two are swapped out to files in virtualFileDir.
     */
    private static final int MAX_SIZE = 2;

    /**
     * Consulted in iteration order by fillReport, so it must be set before generateReport is
     * called.
     */
    private Collection<JasperReportFiller> reportFillers;

    /**
     * Assigned by createTempDirs during construction and used by every generateReport call for its
     * virtualizer files.
     */
    private File virtualFileDir;

    public JasperEngine() {
        // add the location of the Jasper library to the report compiler classpath
        ClassPath cp = new ClassPath();
        cp.add(JREvaluator.class);

        String existingClasspath = JRProperties.getProperty("net.sf.jasperreports.compiler.classpath");
        // The property is global to JRProperties, so every JasperEngine that is constructed
        // appends the entry once more.
        String newClasspath = existingClasspath + File.pathSeparator + cp.toString();
        JRProperties.setProperty("net.sf.jasperreports.compiler.classpath", newClasspath);

        // create temp directories
        createTempDirs();
    }

    public void setReportFillers(Collection<JasperReportFiller> reportFillers) {
        this.reportFillers = reportFillers;
    }

    /**
     * Builds the layout TMP_DIR/jasper/virtual and TMP_DIR/jasper/reports and reuses directories
     * that already exist. The parent uses mkdirs so missing ancestors are created; the children
     * use mkdir because their parent exists by then.
     */
    private void createTempDirs() {
        File tmpDir = new File(CommonSystemUtils.TMP_DIR);
        tmpDir = new File(tmpDir, "jasper");
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new RuntimeException("Unable to create temp directory: " + tmpDir);
        }
        virtualFileDir = new File(tmpDir, "virtual");
        if (!virtualFileDir.exists() && !virtualFileDir.mkdir()) {
            throw new RuntimeException("Unable to create virtual file temp directory: " + virtualFileDir);
        }
        File reportGenDir = new File(tmpDir, "reports");
        if (!reportGenDir.exists() && !reportGenDir.mkdir()) {
            throw new RuntimeException("Unable to create report file temp directory: " + reportGenDir);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportTemplate createTemplate(ReportTemplateSpecification templateSpec) throws ReportRuntimeException {
        InputStream templateIS = null;
        try {
            templateIS = new ByteArrayInputStream(templateSpec.getTemplate());
            // Any compile error, including one from a null or malformed template, is caught below
            // and rethrown as ReportRuntimeException.
            JasperReport report = JasperCompileManager.compileReport(templateIS);
            JasperReportTemplate newTemplate = new JasperReportTemplate();
            newTemplate.setTemplate(templateSpec.getTemplate());
            newTemplate.setName(report.getName());
            newTemplate.setTemplateClassLoader(templateSpec.getTemplateClassLoader());
            // setCompiledReport also derives the template's table names and promptable parameters.
            // generateReport later reads those parameters through getParameters to decide which
            // values to convert.
            newTemplate.setCompiledReport(report);
            newTemplate.setType(templateSpec.getType());

            return newTemplate;
        } catch (Exception e) {
            throw new ReportRuntimeException(e);
        } finally {
            if (templateIS != null) {
                try {
                    // This stream is an in-memory ByteArrayInputStream, so a close failure is only
                    // logged at debug level.
                    templateIS.close();
                } catch (IOException e) {
                    log.debug("Exception while closing report specification input stream.", e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] generateReport(ReportTemplate reportTemplate, ReportGenerationProperties reportGenerationProperties) throws ReportRuntimeException {
        // The assert is checked only when assertions are enabled. Otherwise a wrong template type
        // fails at the cast below with a ClassCastException that is not wrapped.
        assert (reportTemplate instanceof JasperReportTemplate);

        Map<String, Object> parameters = reportGenerationProperties.getParameters();

        if (log.isDebugEnabled()) {
            log.debug("Generating Report " + reportTemplate.getName() + "  params=" + parameters);
        }
        // get current class loader so can reset should switch temporarily
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        Connection connection = null;
        JRFileVirtualizer virtualizer = null;
        try {
            JasperReportTemplate jasperTemplate = (JasperReportTemplate) reportTemplate;
            // Switched so that class lookups made through the thread context loader during fill
            // and export resolve against the template's own loader.
            Thread.currentThread().setContextClassLoader(jasperTemplate.getTemplateClassLoader());

            // Only parameters the template declares for prompting survive conversion; any other
            // caller-supplied values are dropped.
            Map<String, Object> jasperParams = convertParams(jasperTemplate.getTemplateClassLoader(), parameters, reportTemplate.getParameters());
            JasperReport report = jasperTemplate.getCompiledReport();
            // A new virtualizer is made for each call and passed under Jasper's built-in
            // REPORT_VIRTUALIZER parameter name, so concurrent generations do not share one.
            virtualizer = new JRFileVirtualizer(MAX_SIZE, virtualFileDir.toString());
            jasperParams.put("REPORT_VIRTUALIZER", virtualizer);
            // This sets the property on the compiled report held by the template, so it persists
            // on that shared object across calls.
            report.setProperty(JASPER_IGNORE_MISSING_FONT, "true");

            JasperPrint printer = fillReport(report, jasperParams, reportGenerationProperties);

            // Runs after the fill because, for html, getExporter rewrites the filled pages in
            // place to strip their images.
            JRExporter exporter = getExporter(reportGenerationProperties.getOutputFormat(), printer);
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, printer);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream outputStream = new BufferedOutputStream(baos);
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
            exporter.exportReport();

            return baos.toByteArray();
        } catch (JRException e) {
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
            throw new ReportRuntimeException("Error generating report: " + e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(connection);
            if (virtualizer != null) {
                virtualizer.cleanup();
            }
            if (currentClassLoader != null) {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
        }
    }

    /**
     * The first filler whose accepts returns true does the fill, so the collection's order decides
     * when several could match. For example, JdbcDataSourceReportGenerationProperties goes to
     * JdbcDataSourceJasperReportFiller. If no filler matches, an IllegalArgumentException is
     * thrown.
     */
    private JasperPrint fillReport(JasperReport report, Map<String, Object> jasperParameters, ReportGenerationProperties reportGenerationProperties) throws ReportRuntimeException {
        if (reportGenerationProperties == null) {
            throw new IllegalArgumentException("reportGenerationProperties cannot be null");
        }
        for (JasperReportFiller reportFiller : reportFillers) {
            if (reportFiller.accepts(reportGenerationProperties)) {
                return reportFiller.fillReport(report, jasperParameters, reportGenerationProperties);
            }
        }
        throw new IllegalArgumentException("Unsupported ReportGenerationProperties type: " + reportGenerationProperties);
    }

    /**
     * Every value is turned into its string form and converted to the class the template declares,
     * loaded through the template's class loader. For example, Integer 5 for a parameter declared
     * java.lang.Integer becomes "5" and then Integer 5. Undeclared names, unloadable classes and
     * failed conversions leave the name out of the result.
     */
    private Map<String, Object> convertParams(ClassLoader classLoader, Map<String, Object> paramValues, Map<String, ReportTemplateParameter> params) {
        Map<String, Object> convertedParamValues = new HashMap<String, Object>();
        for (String name : paramValues.keySet()) {
            // A null value stays null and is still handed to the converter.
            String value = paramValues.get(name) != null ? paramValues.get(name).toString() : null;
            ReportTemplateParameter param = params.get(name);
            if (param != null) {
                try {
                    Class<?> valueClass = classLoader.loadClass(param.getValueClassname());
                    Object convertedValue = getConvertedValue(valueClass, value);
                    if (convertedValue != null) {
                        convertedParamValues.put(name, convertedValue);
                    }
                } catch (ClassNotFoundException e) {
                    log.warn("Unable to load parameter class " + param.getValueClassname());
                }
            }
        }
        return convertedParamValues;
    }

    private Object getConvertedValue(Class<?> clazz, String value) {
        // The isInstance check matters because ConvertUtils returns a value of another type, such
        // as the string itself, when no converter is registered for the class. In that case the
        // class's public String constructor is tried instead.
        Object convertedValue = ConvertUtils.convert(value, clazz);
        if (!clazz.isInstance(convertedValue)) {
            try {
                Constructor ctr = clazz.getConstructor(new Class[] { String.class });
                convertedValue = ctr.newInstance(new Object[] { value });
            } catch (Exception e) {
                // we're good here.. can't convert
                if (log.isDebugEnabled()) {
                    log.debug("Unable to convert " + value + " to class " + clazz);
                }
                // A null result tells convertParams to leave the parameter out.
                convertedValue = null;
            }
        }
        return convertedValue;
    }

    /**
     * Format names are matched exactly and are case-sensitive, so "HTML" or null reaches the
     * IllegalArgumentException. The html branch turns off image-based alignment and image files,
     * then replaces the images in the print. The txt branch sets the size of each character cell.
     */
    private JRExporter getExporter(String outputFormat, JasperPrint printer) {
        JRExporter exporter;
        if ("html".equals(outputFormat)) {
            exporter = new JRHtmlExporter();
            exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, false);
            exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, false);
            removeImages(printer);
        } else if ("pdf".equals(outputFormat)) {
            exporter = new JRPdfExporter();
        } else if ("txt".equals(outputFormat)) {
            exporter = new JRTextExporter();
            // Each 8 by 8 unit of the report's layout maps to one character cell of the text
            // output.
            exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, 8.0f);
            exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, 8.0f);
        } else {
            throw new IllegalArgumentException("Unknown output format " + outputFormat);
        }
        return exporter;
    }

    /**
     * Mutates the filled print in place. Each top-level image element on a page becomes an empty
     * text element with the same position and size, so the layout stays but no image is written.
     * Indexed set keeps the list's size and order unchanged while it is being walked.
     */
    private void removeImages(JasperPrint printer) {
        List<JRPrintPage> pages = printer.getPages();
        for (JRPrintPage page : pages) {
            List<JRPrintElement> elements = page.getElements();
            for (int x = 0; x < elements.size(); x++) {
                JRPrintElement element = elements.get(x);
                if (element instanceof JRPrintImage) {
                    JRPrintImage image = (JRPrintImage) element;
                    JRBasePrintText txt = new JRBasePrintText(image.getDefaultStyleProvider());
                    txt.setText("");
                    txt.setX(image.getX());
                    txt.setY(image.getY());
                    txt.setWidth(image.getWidth());
                    txt.setHeight(image.getHeight());
                    elements.set(x, txt);
                }
            }
        }
    }
}
