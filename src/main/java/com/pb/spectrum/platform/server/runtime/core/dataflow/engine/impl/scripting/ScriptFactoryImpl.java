/*
 * The ScriptFactory stages find on their context. Scripts are Groovy: createGroovyScriptClass
 * compiles a script's text into a class, which ScriptEntryFactory caches per script text.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.scripting;

import com.g1.dcg.stage.script.ScriptFactory;

import groovy.lang.GroovyClassLoader;

public class ScriptFactoryImpl implements ScriptFactory
{

    /**
     * Compiles the script text into a class, loaded with a new Groovy class loader under this
     * class's loader.
     */
    public static Class<?> createGroovyScriptClass(String script)
    {
        GroovyClassLoader classLoader = new GroovyClassLoader(ScriptFactoryImpl.class.getClassLoader());
        return classLoader.parseClass(script);
    }

}
