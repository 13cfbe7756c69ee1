/*
 * A JAXB root element for a scheduled job's runnable, holding the job name and optional run
 * options. Conversion to and from XML goes through JaxbXml. Equality compares the whole tree by
 * value, so two parsed runnables can be compared directly.
 */
package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job;

import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The runnable of a scheduled job: the job dataflow's name and the options of the run
 * (&lt;job&gt;&lt;name/&gt;&lt;job_options/&gt;&lt;/job&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"name", "jobOptions"})
@XmlRootElement(name = "job")
public class Job {

    // required only affects the schema; JAXB does not reject a missing name when unmarshalling and
    // leaves it null.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(name = "job_options")
    protected JobOptions jobOptions;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public JobOptions getJobOptions() {
        return jobOptions;
    }

    public void setJobOptions(JobOptions value) {
        this.jobOptions = value;
    }

    public static String serialize(Job job) throws JAXBException {
        return JaxbXml.write(job);
    }

    // Returns null for null or blank XML, so callers must check the result.
    public static Job deserialize(String jobXml) throws JAXBException {
        return JaxbXml.read(jobXml, Job.class);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, and it accepts subclasses.
        if (!(obj instanceof Job)) {
            return false;
        }
        Job other = (Job) obj;
        // Delegates to JobOptions.equals, which descends into the option lists, so the comparison
        // is deep.
        return Objects.equals(name, other.name) && Objects.equals(jobOptions, other.jobOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, jobOptions);
    }
}
