/*
 * Redirects every method executed on a class annotated with RemoteComponent to a MethodInvoker
 * attached to that bean, instead of running the method body. A mixin gives each such object a
 * MethodInvokerWrapper slot. The post-processor fills that slot through setMethodInvoker after
 * creation and empties it through removeMethodInvoker on destruction, and calls made while the
 * slot is empty fail. Constructors and static initializers of these classes are replaced by advice
 * that never proceeds, while finalize is left to run locally.
 */
package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.ComponentFailureException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvoker;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class RemoteComponentAspect {
    private static final Log log = LogFactory.getLog(RemoteComponentAspect.class);

    private static final String REMOTE_COMPONENT_CLASS = "com.g1.dcg.component.remote.RemoteComponent";

    /**
     * When true, which is the default, failures other than wrapped ones reach callers as
     * ComponentFailureException. When false, they are rethrown unchanged.
     */
    private boolean allowContinuedProcessingOnFailedComponent = true;

    public void setAllowContinuedProcessingOnFailedComponent(boolean allowContinuedProcessingOnFailedComponent) {
        this.allowContinuedProcessingOnFailedComponent = allowContinuedProcessingOnFailedComponent;
    }

    /**
     * Objects without the mixin are ignored silently, and removeMethodInvoker then returns null
     * for them.
     */
    public void setMethodInvoker(MethodInvoker invoker, Object onBean) {
        if (onBean instanceof MethodInvokerWrapper) {
            ((MethodInvokerWrapper) onBean).setMethodInvoker(invoker);
        }
    }

    public MethodInvoker removeMethodInvoker(Object fromBean) {
        MethodInvoker invoker = null;
        if (fromBean instanceof MethodInvokerWrapper) {
            invoker = ((MethodInvokerWrapper) fromBean).removeMethodInvoker();
        }

        return invoker;
    }

    /**
     * Each annotated object gets its own MethodInvokerWrapperImpl, so invokers are stored per
     * bean.
     */
    @DeclareMixin(value = "@" + REMOTE_COMPONENT_CLASS + " *")
    public static MethodInvokerWrapper createDelegate(Object bean) {
        return new MethodInvokerWrapperImpl(bean);
    }

    @Around("executeRemoteMethod()")
    public Object aroundExecuteRemoteMethods(ProceedingJoinPoint pjp)
            throws Throwable {
        Signature sig = pjp.getSignature();
        Method m = ((MethodSignature)sig).getMethod();

        Object bean = pjp.getTarget();
        MethodInvoker invoker = ((MethodInvokerWrapper)bean).getMethodInvoker();
        if (invoker == null) {
            throw new IllegalStateException("No Method invoker set on " + bean);
        }

        // pjp.proceed is never called here, so the result comes from the invoker alone. A
        // RemoteComponentWrappedException is unwrapped so that callers receive its cause as
        // thrown.
        try {
            return invoker.invoke(m, pjp.getArgs());
        } catch (RemoteComponentWrappedException wrapped) {
            throw wrapped.getCause();
        } catch (Throwable t) {
            if (allowContinuedProcessingOnFailedComponent) {
                throw new ComponentFailureException(t);
            }
            throw t;
        }
    }

    /**
     * Returns null without proceeding, so static initializers of remote component classes do not
     * run.
     */
    @Around("remoteStaticInitializer()")
    public Object aroundRemoteStaticInitializers(ProceedingJoinPoint pjp)
            throws Throwable {
        return null;
    }

    /**
     * Likewise skips the constructor body by never proceeding. The bean parameter is the object
     * under construction.
     */
    @Around("executeNewRemoteComponent(bean)")
    public Object aroundConstructor(Object bean) {
        return null;
    }

    @Pointcut("execution(new(..)) && target(bean) && remoteComponent()")
    public void executeNewRemoteComponent(Object bean) {
    }

    @Pointcut("execution(* *.*(..)) && !executeLocalMethod() && remoteComponent()")
    public void executeRemoteMethod() {
    }

    @Pointcut("staticinitialization(*) && remoteComponent()")
    public void remoteStaticInitializer() {
    }

    /**
     * finalize is matched here only so that executeRemoteMethod can exclude it, which lets it run
     * normally.
     */
    @Pointcut("execution(void *.finalize()) && remoteComponent()")
    public void executeLocalMethod() {
    }

    @Pointcut("@within(com.g1.dcg.component.remote.RemoteComponent)")
    public void remoteComponent() {
    }

    public interface MethodInvokerWrapper {
        MethodInvoker getMethodInvoker();
        void setMethodInvoker(MethodInvoker invoker);
        MethodInvoker removeMethodInvoker();
    }

    public static class MethodInvokerWrapperImpl implements MethodInvokerWrapper {
        private Object bean;
        private MethodInvoker invoker;

        public MethodInvokerWrapperImpl(Object bean) {
            this.bean = bean;
        }

        public MethodInvoker getMethodInvoker() {
            return this.invoker;
        }

        public void setMethodInvoker(MethodInvoker invoker) {
            if (log.isDebugEnabled()) log.debug("Setting invoker to " + bean);
            this.invoker = invoker;
        }

        /**
         * Returns the invoker and clears the slot. A second call then returns null, and later
         * method calls fail with IllegalStateException until a new invoker is set.
         */
        public MethodInvoker removeMethodInvoker() {
            if (log.isDebugEnabled()) log.debug("Removing Invoker from " + bean);

            MethodInvoker localMethodInvoker = invoker;
            this.invoker = null;
            return localMethodInvoker;
        }
    }
}
