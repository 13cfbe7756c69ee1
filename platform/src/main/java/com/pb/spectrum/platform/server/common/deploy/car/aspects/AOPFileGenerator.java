package com.pb.spectrum.platform.server.common.deploy.car.aspects;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the META-INF/aop.xml that makes the AspectJ weaver of a CAR class loader weave the
 * configured aspects into the CAR's classes.
 */
public class AOPFileGenerator {

    private List<String> aspects = new ArrayList<>();

    /** Class names of the aspects to weave. */
    public void setAspects(List<String> aspects) {
        this.aspects = aspects;
    }

    /**
     * Writes dir/META-INF/aop.xml and returns dir, whose URL is then put on the weaving loader's
     * class path.
     */
    public File generate(File dir) throws IOException {
        File metaInf = new File(dir, "META-INF");
        if (!metaInf.isDirectory() && !metaInf.mkdirs()) {
            throw new IOException("Cannot create " + metaInf);
        }
        try (Writer w = Files.newBufferedWriter(new File(metaInf, "aop.xml").toPath(), StandardCharsets.UTF_8)) {
            w.write("<aspectj>\n  <aspects>\n");
            for (String aspect : aspects) {
                w.write("    <aspect name=\"" + aspect + "\"/>\n");
            }
            w.write("  </aspects>\n  <weaver options=\"-nowarn -Xlint:ignore\"/>\n</aspectj>\n");
        }
        return dir;
    }
}
