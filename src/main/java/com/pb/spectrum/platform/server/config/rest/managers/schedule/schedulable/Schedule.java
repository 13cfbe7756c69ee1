/*
 * A JAXB root element that describes when a scheduled task runs, with its own XML conversion
 * rather than JaxbXml. serialize writes a fragment with no declaration and no indentation.
 * deserialize reads through a StAX reader with DTD support and external entities turned off, and
 * returns null for blank input. equals and hashCode cover all five fields.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.schedulable;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * When a scheduled task runs (&lt;schedule&gt;): from a start date to an optional end date, by
 * a cron expression or every interval seconds; repeatCount is how many times it repeats after
 * the first run (0 once, -1 for ever).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"startDate", "endDate", "cronExpression", "interval", "repeatCount"})
@XmlRootElement(name = "schedule")
public class Schedule {

    // Uses JAXB's default Date mapping; a null date leaves its element out of the output.
    protected Date startDate;
    protected Date endDate;
    protected String cronExpression;
    // Primitive ints are always written, so an interval of 0 still appears in the XML even when a
    // cron expression is set.
    protected int interval;
    // The default of -1 applies to a newly constructed schedule and also to parsed XML that has no
    // repeatCount element, because JAXB creates the object through the no-argument constructor.
    protected int repeatCount = -1;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date value) {
        this.startDate = value;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date value) {
        this.endDate = value;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String value) {
        this.cronExpression = value;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int value) {
        this.interval = value;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int value) {
        this.repeatCount = value;
    }

    public static String serialize(Schedule schedule) throws JAXBException {
        StringWriter writer = new StringWriter();
        Marshaller marshaller = JAXBContext.newInstance(Schedule.class).createMarshaller();
        // Leaves out the XML declaration; unlike JaxbXml.write, it does not turn on formatted
        // output.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        marshaller.marshal(schedule, writer);
        return writer.toString();
    }

    /** The schedule of the XML; null for no XML. DTDs and external entities are not resolved. */
    public static Schedule deserialize(String scheduleXml) throws JAXBException {
        // The blank check runs before any parser is built; for example, a string of only spaces
        // returns null.
        if (scheduleXml == null || scheduleXml.trim().isEmpty()) {
            return null;
        }
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        // With DTD support off, the reader does not process a DOCTYPE declaration.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(scheduleXml));
            // Binding by declared type ignores the name of the root element.
            return JAXBContext.newInstance(Schedule.class).createUnmarshaller().unmarshal(reader, Schedule.class).getValue();
        } catch (XMLStreamException e) {
            // Stream errors are wrapped, so the method throws only one checked exception type.
            throw new JAXBException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Schedule)) {
            return false;
        }
        Schedule other = (Schedule) obj;
        // Date.equals compares millisecond instants, and the two ints are compared as primitives.
        return Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate)
                && Objects.equals(cronExpression, other.cronExpression) && interval == other.interval
                && repeatCount == other.repeatCount;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the ints and hashes the same fields that equals compares.
        return Objects.hash(startDate, endDate, cronExpression, interval, repeatCount);
    }
}
