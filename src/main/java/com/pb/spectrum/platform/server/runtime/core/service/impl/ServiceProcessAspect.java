/*
 * Wraps execution of DefaultGateway.process so that every service request runs under an
 * authenticated user taken from the request context. An existing non-anonymous login is kept, but
 * its username must match any account.id in the context. An anonymous login, or no login at all,
 * is replaced by a login with the context's account.id and account.password. Before proceeding,
 * the context account is overwritten with the logged-in username. A logout follows the call only
 * when this advice did the login itself.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.InitializingBean;

/**
 * This aspect intercepts service calls
 */
@Aspect
public class ServiceProcessAspect implements InitializingBean
{
    private final static Log log = LogFactory.getLog(ServiceProcessAspect.class);

    /**
     * Used both as the log prefix and as the message of the thrown AuthenticationException.
     */
    private final static String LOGGED_IN_USER_ACCOUNT_MISMATCH = "Logged in user account does not match context user account";

    /**
     * Required, and checked in afterPropertiesSet so that a missing helper fails at startup rather
     * than on the first request.
     */
    private SecurityHelper securityHelper;
	
	/**
	 * Set the security helper.
	 * @param securityHelper The security helper.
	 */
	public void setSecurityHelper(SecurityHelper securityHelper)
	{
		this.securityHelper = securityHelper;
	}
	
	/**
	 * Verify that all the required properties have been set.
	 */
	@Override
	public void afterPropertiesSet() throws Exception
	{
		if (securityHelper == null)
			throw new IllegalArgumentException("securityHelper required");
	}

	/*
	 *  Authenticates the request from its context before the gateway processes it,
	 *  and logs out again afterwards if the login was done here.
	 */
    @Around("gatewayProcess(request)")
    public Object process(ProceedingJoinPoint jp, ServiceRequest request) throws Throwable {
        // The service name serves only as a label in log messages.
        String role = request.getServiceName();
        boolean localLogin = false;
        // Read before any login here, so this is the account the caller asked for, not the one it
        // ends up running as.
        String accountId = request.getContext("account.id");

        //check if we're logged in
        if (securityHelper.isLoggedIn()) {
        	// An anonymous session lacks the permissions of the requested account, so the context
        	// credentials are used to log in. The account check below then runs against the user
        	// now logged in.
        	if(securityHelper.isAnonymousLogin()){
        		//have to do a local login to ensure the correct permissions are available.
        		localLogin = localLogin(request);
        	}
        	//logged in.  Make sure context account ID matches
        	if(accountId != null && !accountId.equals(SecurityHelper.getLoggedInUsername()))
        	{
        		// A context account that differs from the logged-in user stops the request before
        		// the gateway is reached.
        		log.error(LOGGED_IN_USER_ACCOUNT_MISMATCH + ": context.accountId=" + accountId +
        				" loggedInUser=" + SecurityHelper.getLoggedInUsername() +
        				" serviceName=" + role);
        		throw new AuthenticationException(LOGGED_IN_USER_ACCOUNT_MISMATCH);
        	}
            //explicitly set the context account to the logged in account
            request.setContext("account.id", SecurityHelper.getLoggedInUsername());
        } 
        else 
        {
        	// The guard skips building the log string when debug logging is off.
        	if(log.isDebugEnabled())
        	{
        		log.debug("Authorizing service request: with role '" + role + "'");
        	}
        		
        	//not currently logged in, so login
        	localLogin = localLogin(request);
        }
        // Only a login made by this advice is undone, so a session that already existed survives
        // the call.
        try{
        	// The request passed on carries the account.id that was overwritten above.
        	return jp.proceed(new Object[]{request});
        }finally{
        	if(localLogin){
        		securityHelper.logout();
        	}
        }
    }

	/**
	 * Log the user in based on the ServiceRequest context.
	 * @param request The ServiceRequest request.
	 */
	private boolean localLogin(ServiceRequest request)
	{
		// Times the login under the "Authentication" monitor.
		Monitor monitor = MonitorFactory.start("Authentication");
		try {
		String username = request.getContext("account.id");
		String password = request.getContext("account.password");
		boolean localLogin = false;

		// A null or empty account.id is rejected with AuthenticationException. The password is
		// passed on as found, even if it is null.
		if(username != null && username.length() != 0 ){
			securityHelper.login(username, password, true, true);
			localLogin = true;
		} else {
			throw new AuthenticationException("Username and password not provided in service context");
		}


		return localLogin;
		} finally {
			monitor.stop();
		}
	}

    @Pointcut(argNames = "request", value = "execution(com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse com.pb.spectrum.platform.server.runtime.core.gateway.impl.DefaultGateway.process(com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest)) && args(request)")
    public void gatewayProcess(ServiceRequest request) {}
}
