/*
 * Builds a HotFileCondition from hotfile XML. The text is parsed into a DOM, and fixed XPaths
 * under /hotfile fill the scalar settings. Each /hotfile/files/file element becomes a
 * HotFileConditionFileSetting. An embedded job or processflow element is kept as raw XML text for
 * the sub-task. Any failure, whether in parsing, from an unknown post action or from a non-numeric
 * count, surfaces as TaskConfigurationException.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileAction;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshaller for a hotfile task runnable XML
 **/
public class FileMonitorUnmarshaller extends AbstractMarshaller
{
    private static final String XPATH_CONFIG_NAME = "/hotfile/configName";
    private static final String XPATH_WORKINGPATH = "/hotfile/workingPath";
    private static final String XPATH_POSTACTION = "/hotfile/postAction";
    private static final String XPATH_LOGICOPERATOR = "/hotfile/logicOperator";
    private static final String XPATH_JOB = "/hotfile/job";
    private static final String XPATH_PROCESSFLOW = "/hotfile/processflow";
    private static final String XPATH_FILE = "/hotfile/files/file";
    private static final String PROCESSFLOW_START_TAG = "<processflow";
    private static final String PROCESSFLOW_END_TAG = "</processflow>";
    private static final String JOB_START_TAG = "<job";
    private static final String JOB_END_TAG = "</job>";
    private String xml;

    /**
     * Creates a new decorated hotfile task marshaller.
     **/
    public FileMonitorUnmarshaller(String xml)
    {
        this.xml = xml;
    }

    /**
     * Converts the xml to a HotFileCondition object
     **/
    public HotFileCondition unmarshall() throws TaskConfigurationException
    {
        try
        {
            HotFileCondition hotFileCondition = null;
            // Null or empty input produces a null condition rather than an error.
            if ( xml != null && xml.length() > 0 )
            {
                Document document = XMLUtil.createDocument(xml);
                hotFileCondition = unmarshallCondition(document.getDocumentElement());
            }
            return hotFileCondition;
        }
        catch (Exception ex)
        {
            // The original exception is printed to standard error but not chained, so the thrown
            // exception carries only the fixed message.
            ex.printStackTrace();
            throw new TaskConfigurationException("Failed to parse File Monitor XML.");
        }
    }

    private HotFileCondition unmarshallCondition(Node rootNode) throws MarshallerException
    {
        HotFileCondition hotFileCondition = new HotFileCondition();

        // get paramater setting
        Node node = getNode(rootNode, XPATH_CONFIG_NAME);
        // check skips elements that are absent or blank, leaving the condition's defaults in
        // place.
        if (check(node))
        {
            hotFileCondition.setConfigName(node.getTextContent().trim());
        }
        node = getNode(rootNode, XPATH_JOB);
        if (check(node))
        {
            // The sub-task XML is cut from the original string rather than rebuilt from the DOM.
            // It runs from the first "<job" through the first "</job>", so "<hotfile><job
            // a='1'>x</job></hotfile>" yields "<job a='1'>x</job>".
            int startIndex = xml.indexOf(JOB_START_TAG);
            int endIndex = xml.indexOf(JOB_END_TAG) + JOB_END_TAG.length();
            String subTaskXml = xml.substring(startIndex, endIndex);
            hotFileCondition.setSubTaskXml(subTaskXml);
            hotFileCondition.setSubTaskRunnableType(GeneralTask.RunnableType.JOB);
        }
        // This is checked after the job, so when both are present the process flow's XML and type
        // replace the job's.
        node = getNode(rootNode, XPATH_PROCESSFLOW);
        if (check(node))
        {
            int startIndex = xml.indexOf(PROCESSFLOW_START_TAG);
            int endIndex = xml.indexOf(PROCESSFLOW_END_TAG) + PROCESSFLOW_END_TAG.length();
            String subTaskXml = xml.substring(startIndex, endIndex);
            hotFileCondition.setSubTaskXml(subTaskXml);
            hotFileCondition.setSubTaskRunnableType(GeneralTask.RunnableType.PROCESS);
        }
        node = getNode(rootNode, XPATH_WORKINGPATH);
        if (check(node))
        {
            hotFileCondition.setWorkingPath(node.getTextContent().trim());
        }
        node = getNode(rootNode, XPATH_POSTACTION);
        if (check(node))
        {
            // The trimmed text must exactly match a FileAction constant name, including case, or
            // valueOf throws.
            hotFileCondition.setPostAction(FileAction.valueOf(node.getTextContent().trim()));
            // Any attribute on the element triggers reading backupPath, so that attribute is
            // required whenever the element has attributes.
            if (node.getAttributes().getLength() > 0)
                hotFileCondition.setPostActionPath(node.getAttributes().getNamedItem("backupPath").getTextContent());
        }
        node = getNode(rootNode, XPATH_LOGICOPERATOR);
        if (check(node))
        {
            hotFileCondition.setLogicOperator(node.getTextContent().trim());
        }
        NodeList nodes = getNodes(rootNode, XPATH_FILE);
        List<HotFileConditionFileSetting> fileSettingList = new LinkedList<HotFileConditionFileSetting>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            HotFileConditionFileSetting setting = new HotFileConditionFileSetting();
            Node nd = nodes.item(i);
            NodeList nds = nd.getChildNodes();
            // Children are matched by element name. Other children, such as whitespace text nodes,
            // are ignored. Their text is used untrimmed, unlike the top-level settings.
            for (int j = 0; j < nds.getLength(); j++)
            {
                Node nd1 = nds.item(j);
                String name = nd1.getNodeName();
                String value = nd1.getTextContent();
                if ("wildcard".equals(name))
                {
                    setting.setWildcard(value);
                }
                else if ("count".equals(name))
                {
                    // A count that is not a bare integer, for example " 3" with a leading space,
                    // makes parseInt throw NumberFormatException, which unmarshall converts.
                    setting.setCount(Integer.parseInt(value));
                }
                else if ("monitorPath".equals(name))
                {
                    setting.setMonitorPath(value);
                }
            }
            fileSettingList.add(setting);
        }
        hotFileCondition.setFileSettings(fileSettingList);
        return hotFileCondition;
    }

    // should really add this to the AbstractMarshaller
    private static boolean check(Node node)
    {
        // An element whose text is only whitespace counts as missing.
        return node != null && node.getTextContent() != null && node.getTextContent().trim().length() > 0;
    }
}
