/*
 * Decides whether a dataflow lifecycle event should trigger a notification for one configured
 * event type. The constructor maps the type names JobStarted and JobCompleted to the started and
 * completed event classes. evaluate uses that map to check the event's class. If the event type
 * carries filters, each filter expression is then run through an evaluator against a small context
 * built from the process state and, for completed events, the process comments. The first filter
 * that yields true accepts the event, and with no filters any matching event is accepted.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.notification;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventFilter;
import com.pb.spectrum.platform.server.config.api.dataflow.EventType;
import com.pb.spectrum.platform.server.config.api.dataflow.Filter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowLifecycleEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventTypeEventFilter implements EventFilter
{
   private static Log log = LogFactory.getLog(EventTypeEventFilter.class);
   private EventType eventType;
   /**
    * Keyed by event type name; only the two names put in the constructor have entries.
    */
   private Map<String, Class> eventMap;
   private static final String STATUS_PARAM = "status";
   private static final String COMMENTS_PARAM = "comments";
   private static final String JOB_STARTED = "JobStarted";
   private static final String JOB_COMPLETED = "JobCompleted";
	
   public EventTypeEventFilter(EventType eventType)
   {
      this.eventType = eventType;
      this.eventMap = new HashMap<>();
      this.eventMap.put(JOB_STARTED, DataflowStartedEvent.class);
      this.eventMap.put(JOB_COMPLETED, DataflowCompletedEvent.class);
   }

   @Override
   public boolean evaluate(Event event)
   {
      if (event instanceof DataflowLifecycleEvent)
      {
         Class eventClass = this.eventMap.get(eventType.getName());
         // Passes when the mapped class equals the event's runtime class or is a subtype of it; a
         // DataflowStartedEvent checked against JobStarted has equal classes and passes, while the
         // same event checked against JobCompleted fails.
         if (event.getClass().isAssignableFrom(eventClass))
         {
             // The invoked event matches
            if (eventType.getFilters() != null && eventType.getFilters().size() > 0)
            {
               // Need to check the filters to see if any match.
               List<Filter> filters = eventType.getFilters();
               Iterator<Filter> i = filters.iterator();
               while (i.hasNext())
               {
                  Filter filter = i.next();
                  // Filters are tried in list order and the loop stops at the first true result,
                  // so later filters are not evaluated once one matches.
                  if (evaluateFilter((DataflowLifecycleEvent)event, filter) == true)
                  {
                     if (log.isTraceEnabled())
                     {
                        log.trace("Found matching filter");
                     }
                     return true;
                  }
               }
               if (log.isTraceEnabled())
               {
                  log.trace("No filters match status");
               }
               return false;
            }
            else
            {
            // No filters, so no need to eval.  Pass through!
               if (log.isTraceEnabled())
               {
                  log.trace("No filters to evaluate");
               }
               return true;
            }
         }
         else
         {
            return false;
         }         
      }
      else
      {
         // Nothing to do here
         return false;
      }
   }

   private boolean evaluateFilter(DataflowLifecycleEvent event, Filter filter)
   {
      // Filter expressions see the variable status as the process state's string form, and the
      // variable comments only when the event is a completed event.
      Map context = new HashMap();
      context.put(STATUS_PARAM, event.getDataflowProcess().getState().toString());
      if (event instanceof DataflowCompletedEvent)
      {
         context.put(COMMENTS_PARAM, ((DataflowCompletedEvent)event).getDataflowProcess().getComments());
      }
      try
      {
         Evaluator evaluator = EvaluatorFactory.getEvaluator(filter.getFilterExpression());
         // The expression must yield a Boolean; any other type, a null result (which fails on
         // unboxing at the return) or an evaluator error lands in the catch below and counts as no
         // match.
         try
         {
            Boolean result = (Boolean)evaluator.evaluate(context);
            return result;
         }
         finally
         {
            evaluator.close();
         }
      }
      catch (Exception e)
      {
         if (log.isTraceEnabled())
         {
            log.trace("Error evaluating filter expression: " + e.getMessage(), e);
         }
         return false;
      }
   }
}
