package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.file;

import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Job;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Processflow;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="files">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="file" maxOccurs="unbounded">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="wildcard" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="monitorPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="configName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="workingPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="postAction">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                 &lt;attribute name="backupPath" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="logicOperator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{}job"/>
 *         &lt;element ref="{}processflow" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "files", "configName", "workingPath", "postAction", "logicOperator", "job", "processflow" })
@XmlRootElement(name = "hotfile")
public class Hotfile
{

    private static final String HOTFILE_ROOT_TAG = "hotfile";

    @XmlElement(required = true)
    protected Hotfile.Files    files;
    @XmlElement(required = true)
    protected String           configName;
    @XmlElement(required = true)
    protected String           workingPath;
    @XmlElement(required = true)
    protected Hotfile.PostAction postAction;
    @XmlElement(required = true, defaultValue = "AND")
    protected String           logicOperator;
    protected Job              job;
    protected Processflow      processflow;

    /**
     * Gets the value of the files property.
     * 
     * @return possible object is {@link Hotfile.Files }
     * 
     */
    public Hotfile.Files getFiles()
    {
        return files;
    }

    /**
     * Sets the value of the files property.
     * 
     * @param value
     *            allowed object is {@link Hotfile.Files }
     * 
     */
    public void setFiles(Hotfile.Files value)
    {
        this.files = value;
    }

    /**
     * Gets the value of the configName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getConfigName()
    {
        return configName;
    }

    /**
     * Sets the value of the configName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setConfigName(String value)
    {
        this.configName = value;
    }

    /**
     * Gets the value of the workingPath property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getWorkingPath()
    {
        return workingPath;
    }

    /**
     * Sets the value of the workingPath property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setWorkingPath(String value)
    {
        this.workingPath = value;
    }

    /**
     * Gets the value of the postAction property.
     * 
     * @return possible object is {@link Hotfile.PostAction }
     * 
     */
    public Hotfile.PostAction getPostAction()
    {
        return postAction;
    }

    /**
     * Sets the value of the postAction property.
     * 
     * @param value
     *            allowed object is {@link Hotfile.PostAction }
     * 
     */
    public void setPostAction(Hotfile.PostAction value)
    {
        this.postAction = value;
    }

    /**
     * Gets the value of the logicOperator property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getLogicOperator()
    {
        return logicOperator;
    }

    /**
     * Sets the value of the logicOperator property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLogicOperator(String value)
    {
        this.logicOperator = value;
    }

    /**
     * Gets the value of the job property.
     * 
     * @return possible object is {@link Job }
     * 
     */
    public Job getJob()
    {
        return job;
    }

    /**
     * Sets the value of the job property.
     * 
     * @param value
     *            allowed object is {@link Job }
     * 
     */
    public void setJob(Job value)
    {
        this.job = value;
    }

    /**
     * Gets the value of the processflow property.
     * 
     * @return possible object is {@link Processflow }
     * 
     */
    public Processflow getProcessflow()
    {
        return processflow;
    }

    /**
     * Sets the value of the processflow property.
     * 
     * @param value
     *            allowed object is {@link Processflow }
     * 
     */
    public void setProcessflow(Processflow value)
    {
        this.processflow = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * <p>
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="file" maxOccurs="unbounded">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="wildcard" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="monitorPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "file" })
    public static class Files
    {

        @XmlElement(required = true)
        protected List<Hotfile.Files.File> file;

        /**
         * Gets the value of the file property.
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the file property.
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getFile().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Hotfile.Files.File }
         */
        public List<Hotfile.Files.File> getFile()
        {
            if (file == null)
            {
                file = new ArrayList<Hotfile.Files.File>();
            }
            return this.file;
        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * <p>
         * The following schema fragment specifies the expected content
         * contained within this class.
         * <p>
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="wildcard" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="monitorPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "wildcard", "count", "monitorPath" })
        public static class File
        {

            @XmlElement(required = true)
            protected String wildcard;
            @XmlElement(required = true)
            protected String count;
            @XmlElement(required = true)
            protected String monitorPath;

            /**
             * Gets the value of the wildcard property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getWildcard()
            {
                return wildcard;
            }

            /**
             * Sets the value of the wildcard property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setWildcard(String value)
            {
                this.wildcard = value;
            }

            /**
             * Gets the value of the count property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getCount()
            {
                return count;
            }

            /**
             * Sets the value of the count property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setCount(String value)
            {
                this.count = value;
            }

            /**
             * Gets the value of the monitorPath property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getMonitorPath()
            {
                return monitorPath;
            }

            /**
             * Sets the value of the monitorPath property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setMonitorPath(String value)
            {
                this.monitorPath = value;
            }

            @Override
            public int hashCode()
            {
                int hash = 7;
                hash = 79 * hash + Objects.hashCode(this.wildcard);
                hash = 79 * hash + Objects.hashCode(this.count);
                hash = 79 * hash + Objects.hashCode(this.monitorPath);
                return hash;
            }

            @Override
            public boolean equals(Object obj)
            {
                if (obj == null)
                {
                    return false;
                }
                if (getClass() != obj.getClass())
                {
                    return false;
                }
                final File other = (File)obj;
                if (!Objects.equals(this.wildcard, other.wildcard))
                {
                    return false;
                }
                if (!Objects.equals(this.count, other.count))
                {
                    return false;
                }
                if (!Objects.equals(this.monitorPath, other.monitorPath))
                {
                    return false;
                }
                return true;
            }

        }

        @Override
        public int hashCode()
        {
            int hash = 5;
            hash = 71 * hash + Objects.hashCode(this.file);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final Files other = (Files)obj;
            if (!Objects.equals(this.file, other.file))
            {
                return false;
            }
            return true;
        }

    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * <p>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="backupPath" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "value" })
    public static class PostAction
    {

        @XmlValue
        protected String value;
        @XmlAttribute(name = "backupPath")
        protected String backupPath;

        /**
         * Gets the value of the value property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getValue()
        {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setValue(String value)
        {
            this.value = value;
        }

        /**
         * Gets the value of the backupPath property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getBackupPath()
        {
            return backupPath;
        }

        /**
         * Sets the value of the backupPath property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setBackupPath(String value)
        {
            this.backupPath = value;
        }

        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 59 * hash + Objects.hashCode(this.value);
            hash = 59 * hash + Objects.hashCode(this.backupPath);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final PostAction other = (PostAction)obj;
            if (!Objects.equals(this.value, other.value))
            {
                return false;
            }
            if (!Objects.equals(this.backupPath, other.backupPath))
            {
                return false;
            }
            return true;
        }

    }

    public static String serialize(Hotfile hotfile)
         throws JAXBException
    {

        StringWriter writer = new StringWriter();
        JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
        JAXBElement<Hotfile> toWrite = new JAXBElement<>(new QName(HOTFILE_ROOT_TAG), Hotfile.class, hotfile);
        Marshaller marshaller = context.createMarshaller();
        /* Hotfile XML is declared as UTF-16 encoded. */
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-16");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(toWrite, writer);

        return writer.toString();
    }

    /**
     * Deserializes the hotfileXML string into a Hotfile object
     * 
     * @param hotfileXML
     *            the XML string to deserialize
     * @return a Hotfile object deserialized from the XML string
     * @throws JAXBException
     */
    public static Hotfile deserialize(String hotfileXML)
         throws JAXBException
    {
        JAXBContext context = JAXBContext.newInstance(Hotfile.class);
        Unmarshaller m = context.createUnmarshaller();

        /* DTDs and external entities are not resolved while reading. */
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try
        {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(hotfileXML));
            return (Hotfile)m.unmarshal(reader);
        }
        catch (XMLStreamException e)
        {
            throw new JAXBException(e);
        }
    }

    @Override
    public int hashCode()
    {
        return 7;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Hotfile other = (Hotfile)obj;
        if (!Objects.equals(this.files, other.files))
        {
            return false;
        }
        if (!Objects.equals(this.configName, other.configName))
        {
            return false;
        }
        if (!Objects.equals(this.workingPath, other.workingPath))
        {
            return false;
        }
        if (!Objects.equals(this.postAction, other.postAction))
        {
            return false;
        }
        if (!Objects.equals(this.logicOperator, other.logicOperator))
        {
            return false;
        }
        if (!Objects.equals(this.job, other.job))
        {
            return false;
        }
        if (!Objects.equals(this.processflow, other.processflow))
        {
            return false;
        }
        return true;
    }

}
