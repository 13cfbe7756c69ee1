/*
 * Maps META-INF/car.xml onto this class through JAXB field binding: a car root with name and
 * productGroup attributes, and an optional licensing element listing modules and their stages. The
 * read method unmarshals a stream and rejects a name that is missing or blank. It also turns JAXB
 * failures into IOException, so callers handle a single exception type.
 */
package com.pb.spectrum.platform.server.common.deploy.car.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Identity of a CAR, read from its META-INF/car.xml:
 * {@code <car name="..." productGroup="..."><licensing><module name="..."><stage name="..."/>}.
 */
@XmlRootElement(name = "car")
@XmlAccessorType(XmlAccessType.FIELD)
public class CarMetadata {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private String productGroup;

    @XmlElement
    private Licensing licensing;

    public static CarMetadata read(InputStream in) throws IOException {
        try {
            // A new JAXBContext is built on every call, and the stream is not closed here.
            CarMetadata metadata = (CarMetadata) JAXBContext.newInstance(CarMetadata.class).createUnmarshaller().unmarshal(in);
            // This explicit check is what rejects a missing name; a whitespace-only name such as
            // name="  " fails here too.
            if (metadata.getName() == null || metadata.getName().trim().isEmpty()) {
                throw new IOException("CAR metadata has no name");
            }
            return metadata;
        } catch (JAXBException e) {
            // The JAXB exception is kept as the cause, and its message is copied into the text.
            throw new IOException("Invalid CAR metadata: " + e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    /**
     * Null when car.xml has no licensing element.
     */
    public Licensing getLicensing() {
        return licensing;
    }

    public void setLicensing(Licensing licensing) {
        this.licensing = licensing;
    }

    /** The licensing modules of the CAR. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Licensing {

        /**
         * Each module child of licensing becomes one entry, in document order; the list is created
         * up front.
         */
        @XmlElement(name = "module")
        private List<Module> modules = new ArrayList<>();

        public List<Module> getModules() {
            return modules;
        }
    }
}
