package com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.file;

import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.ActivityOption;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.ActivityOptions;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.ConcreteLocationType;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Destinations;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Inputs;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Job;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.JobOptions;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Location;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Locations;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Notifications;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Option;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Options;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Outputs;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.Processflow;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.ProcessflowOptions;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.RefLocationType;
import com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.job.StreamLocationType;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.file package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.pb.spectrum.platform.server.config.rest.managers.schedule.runnable.file
     * 
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link Hotfile }
     * 
     */
    public Hotfile createHotfile()
    {
        return new Hotfile();
    }

    /**
     * Create an instance of {@link Hotfile.Files }
     * 
     */
    public Hotfile.Files createHotfileFiles()
    {
        return new Hotfile.Files();
    }

    /**
     * Create an instance of {@link Hotfile.PostAction }
     * 
     */
    public Hotfile.PostAction createHotfilePostAction()
    {
        return new Hotfile.PostAction();
    }

    /**
     * Create an instance of {@link Job }
     * 
     */
    public Job createJob()
    {
        return new Job();
    }

    /**
     * Create an instance of {@link JobOptions }
     * 
     */
    public JobOptions createJobOptions()
    {
        return new JobOptions();
    }

    /**
     * Create an instance of {@link Options }
     * 
     */
    public Options createOptions()
    {
        return new Options();
    }

    /**
     * Create an instance of {@link Option }
     * 
     */
    public Option createOption()
    {
        return new Option();
    }

    /**
     * Create an instance of {@link Locations }
     * 
     */
    public Locations createLocations()
    {
        return new Locations();
    }

    /**
     * Create an instance of {@link Location }
     * 
     */
    public Location createLocation()
    {
        return new Location();
    }

    /**
     * Create an instance of {@link Notifications }
     * 
     */
    public Notifications createNotifications()
    {
        return new Notifications();
    }

    /**
     * Create an instance of {@link Processflow }
     * 
     */
    public Processflow createProcessflow()
    {
        return new Processflow();
    }

    /**
     * Create an instance of {@link ProcessflowOptions }
     * 
     */
    public ProcessflowOptions createProcessflowOptions()
    {
        return new ProcessflowOptions();
    }

    /**
     * Create an instance of {@link ActivityOptions }
     * 
     */
    public ActivityOptions createActivityOptions()
    {
        return new ActivityOptions();
    }

    /**
     * Create an instance of {@link ActivityOption }
     * 
     */
    public ActivityOption createActivityOption()
    {
        return new ActivityOption();
    }

    /**
     * Create an instance of {@link Inputs }
     * 
     */
    public Inputs createInputs()
    {
        return new Inputs();
    }

    /**
     * Create an instance of {@link ConcreteLocationType }
     * 
     */
    public ConcreteLocationType createConcreteLocationType()
    {
        return new ConcreteLocationType();
    }

    /**
     * Create an instance of {@link RefLocationType }
     * 
     */
    public RefLocationType createRefLocationType()
    {
        return new RefLocationType();
    }

    /**
     * Create an instance of {@link Outputs }
     * 
     */
    public Outputs createOutputs()
    {
        return new Outputs();
    }

    /**
     * Create an instance of {@link Destinations }
     * 
     */
    public Destinations createDestinations()
    {
        return new Destinations();
    }

    /**
     * Create an instance of {@link StreamLocationType }
     * 
     */
    public StreamLocationType createStreamLocationType()
    {
        return new StreamLocationType();
    }

    /**
     * Create an instance of {@link Hotfile.Files.File }
     * 
     */
    public Hotfile.Files.File createHotfileFilesFile()
    {
        return new Hotfile.Files.File();
    }

}
