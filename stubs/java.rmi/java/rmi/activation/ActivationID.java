/*
 * Stand-in: java.rmi.activation left the JDK in 17. This class takes the place of the JDK's
 * ActivationID so that code naming it in a constructor signature compiles and loads. It is
 * compiled into the java.rmi module with --patch-module (see pom.xml and README.md).
 */
package java.rmi.activation;

import java.io.Serializable;

public class ActivationID implements Serializable {
    private static final long serialVersionUID = 1L;
}
