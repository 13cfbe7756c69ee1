/*
 * Keeps a map from bean name to owning Spring application context for registered contexts, and
 * invokes methods on those beans by name as the BeanInvoker. register checks every bean name for
 * conflicts first, then instantiates and records each non-extension bean; unregister drops the
 * names of a context it knows. getBean, invoke and getVersionInfo look a name up in the map and
 * ask the owning context for the instance. Calls into a bean run with the thread context class
 * loader switched to the bean's own class loader and restored afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.invoker;

import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.component.Versionable;
import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="com.pb.spectrum.platform.runtime:manager=BeanRegistry",
        description="Registry of deployed beans")
public class BeanRegistry implements BeanInvoker, SmartLifecycle
{
    public static final String STAGE_BEAN_PREFIX = "Stage.";
    public static final String SETTINGS_BEAN_PREFIX = "Settings.";
    /**
     * Bean names with this prefix take part in the conflict check but are never instantiated or
     * put into deployedBeans, so getBean and invoke cannot reach them.
     */
    public static final String EXTENSION_PREFIX = "_spectrum.extension.";
    private static Log log = LogFactory.getLog(BeanRegistry.class);
    
    /**
     * Maps each bean name to the context that defines it; register keeps names unique across all
     * registered contexts.
     */
    private Map<String, ApplicationContext> deployedBeans = new HashMap<String, ApplicationContext>();
    /**
     * Contexts accepted by register; unregister acts only on contexts found here.
     */
    private Set<ApplicationContext> applicationContexts = new HashSet<ApplicationContext>();
    private boolean started;
    
    @Override
    public void start()
    {
    }
    
    public void register(ApplicationContext context)
    {
        //Check for registration conflicts
        for(String beanName : context.getBeanDefinitionNames())
        {
            // All names are checked before any is added, so a conflict leaves the registry
            // unchanged. For example, if a new context defines A and B and B already exists,
            // neither is registered. Extension names are never stored, so they never conflict.
            if(deployedBeans.containsKey(beanName))
            {
                throw new IllegalArgumentException( "Bean with name " + beanName
                        + " has already been registered" );
            }
        }
        
        try
        {
        for(String beanName : context.getBeanDefinitionNames())
        {
            if(log.isDebugEnabled())
            {
                log.debug("Deploying bean " + beanName);
            }
            
            if(!beanName.startsWith(EXTENSION_PREFIX))
            {
                //Verify it can be created before registering
                context.getBean(beanName);
                // If creating a bean throws, the names already recorded for this context are
                // dropped and the exception reaches the caller.
                deployedBeans.put(beanName, context);
            }
        }
        }
        catch(RuntimeException e)
        {
            for(String beanName : context.getBeanDefinitionNames())
            {
                if(deployedBeans.get(beanName) == context)
                {
                    deployedBeans.remove(beanName);
                }
            }
            throw e;
        }
        
        applicationContexts.add(context);
    }
    
    public void unregister(ApplicationContext context)
    {
        // A null context, or one never registered, is ignored.
        if(context != null && this.applicationContexts.remove(context))
        {
            for(String beanName: context.getBeanDefinitionNames())
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Undeploying bean " + beanName);
                }
                // Extension names were never stored, so removing them does nothing.
                deployedBeans.remove(beanName);
            }
        }
    }
    
    /**
     * Returns one entry per deployed bean that implements Versionable; other beans are skipped.
     */
    public List<VersionInfo> getVersionInfo()
    {
        List<VersionInfo> versionInfoList = new ArrayList<VersionInfo>();
        
        for(String beanName: deployedBeans.keySet())
        {
            ApplicationContext context = deployedBeans.get(beanName);
            Object bean = context.getBean(beanName);
            if(bean instanceof Versionable)
            {
                // Saved so that the finally block can restore the caller's loader even if
                // getVersionInfo throws.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                try
                {
                    // Classes and resources the bean loads through the context loader then resolve
                    // against the bean's own class loader.
                    Thread.currentThread().setContextClassLoader(bean.getClass().getClassLoader());
                    versionInfoList.add(((Versionable)bean).getVersionInfo());
                }
                catch(Exception e)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("Error accessing version info for " + beanName, e);
                    }
                    
                    // A failing bean still adds an entry, with a fixed message in place of its
                    // version, so one bad bean does not abort the whole list.
                    VersionInfo info = new VersionInfo(beanName, "Error accessing version");
                    versionInfoList.add(info);
                }
                finally
                {
                    Thread.currentThread().setContextClassLoader(cl);
                }
            }
        }
        return versionInfoList;
    }
    
    @ManagedAttribute(description="List of bean names")
	public List<String> getBeanNames()
	{
		// Copies the names, so callers get a snapshot rather than a live view of the key set.
		List<String> beanNames = new ArrayList<String>();
		
		beanNames.addAll(deployedBeans.keySet());
		
	
		return beanNames;
	}

    /**
     * Resolves id to a deployed bean and calls the named method with args through
     * commons-beanutils: first an exact parameter-type match, then a compatible one. If the target
     * method throws, the error is rethrown as a RuntimeException whose message names the bean, the
     * method, the arguments and the root cause.
     */
    @Override
    public Object invoke(String id, String method, Object ... args)
            throws NoSuchMethodException, IllegalAccessException
    {
        if(log.isTraceEnabled())
        {
            log.trace("invoke name=" + id + " method=" + method + " arguments=" + Arrays.toString(args));
        }
        
        if(id == null)
        {
            throw new IllegalArgumentException("Bean name cannot be null");
        }
        
        if(method == null)
        {
            throw new IllegalArgumentException("Bean method cannot be null");
        }
        
        // Unknown names and extension names both come back null here.
        Object o = getBean(id);
        
        if(o == null)
        {
            String message = "Could not find bean with name: " + id;
            if(log.isTraceEnabled())
            {
                log.trace(message);
            }
            throw new IllegalArgumentException(message);
        }
        
        Object result = null;
        try
        {
            // set context loader
            // call exact method on the bean
            // set context loader back
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try
            {
                Thread.currentThread().setContextClassLoader(o.getClass().getClassLoader());
                // When no exact match exists, NoSuchMethodException sends control to the looser
                // lookup below. If that lookup also fails, its NoSuchMethodException reaches the
                // caller, as invoke declares.
                result = MethodUtils.invokeExactMethod( o, method, args );
            }
            catch (NoSuchMethodException e)
            {
                // fall back to a method with compatible parameter types
                result = MethodUtils.invokeMethod( o, method, args );
            }
            finally
            {
                // Restored in finally, so a failing call never leaves the calling thread on the
                // bean's loader.
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
        catch (InvocationTargetException e)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Error invoking invoker", e);
            }
            // get first exception root cause
            Throwable t = ThrowableUtil.getRootCause(e);
            String cause = t.getMessage();
            // A root cause without a message is described by its short class name; for example, a
            // java.lang.NullPointerException with no message becomes "NullPointerException".
            if ( cause == null )
            {
                cause = ClassUtils.getShortClassName( t.getClass() );
            }
            // create new Runtime exception describing the bean, method,
            // arguments and root cause
            StringBuilder msg = new StringBuilder();
            msg.append( "Bean with name: " + id );
            msg.append( " method: " + method );
            msg.append( " args:(" );
            if ( args != null )
            {
                for ( Object arg : args )
                {
                    // For example, args (5, null) produce " args:([5] [null] )".
                    msg.append( "[" ).append( arg ).append( "] " );
                }
            }
            msg.append( ")" );
            msg.append( " threw exception: " + cause );
            throw new RuntimeException( msg.toString() );
        }

        return result;
    }
    

    @ManagedOperation(description="Returns a bean from the application context")
    public Object getBean(String name)
    {
    	// Returns null for unknown or extension names instead of throwing; invoke depends on this
    	// to report a missing bean.
    	ApplicationContext ctx = deployedBeans.get(name);
    	Object bean = ctx != null ? ctx.getBean(name) : null;
    	return bean;
    }

    @Override
    public void stop()
    {
        this.started = false;
    }

    @Override
    public boolean isRunning()
    {
        return this.started;
    }

    @Override
    public int getPhase()
    {
        // The highest phase, so among SmartLifecycle beans Spring starts this one last and stops
        // it first.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAutoStartup()
    {
        return true;
    }

    @Override
    public void stop(Runnable callback)
    {
        // stop only clears a flag, so the callback runs at once on the calling thread.
        stop();
        callback.run();
    }

}
