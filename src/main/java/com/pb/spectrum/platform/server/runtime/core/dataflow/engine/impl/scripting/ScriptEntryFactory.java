/*
 * Fills a blocking ehcache on a miss: the key, cast to String, goes to
 * ScriptFactoryImpl.createGroovyScriptClass, and its result becomes the cached value.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.scripting;

import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

public class ScriptEntryFactory implements CacheEntryFactory
{

    public Object createEntry( Object scriptString ) throws Exception {
        return ScriptFactoryImpl.createGroovyScriptClass( (String) scriptString );
    }

}
