/*
 * Turns a ScheduleCondition into a Quartz trigger under the given key. A non-empty cron expression
 * gives a cron trigger; anything else gives a simple trigger that either fires once or repeats
 * forever at the schedule's interval. Both kinds start no earlier than now and stop at the
 * schedule's end date. Any failure while building, such as an invalid cron expression, reaches the
 * caller as a ScheduleException.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.TriggerFactory;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * This class is a TriggerFactory that builds either a cron trigger
 * or a simple trigger based on the task schedule provided.
 * 
 */
public class TriggerFactoryImpl implements TriggerFactory {

	private static final Log log = LogFactory.getLog(TriggerFactoryImpl.class);

	/**
	 * Creates a Cron Trigger or simple trigger depending on ScheduleCondition
	 * provided
	 * 
	 * @param triggerKey
	 * @param schedule
	 *            - {@link ScheduleCondition} containing pertinent info for
	 *            scheduling (start date, end date, repeat count, interval,
	 *            etc.)
	 * @return Trigger that can be used to schedule a job
	 * @throws ScheduleException
	 */
	@Override
	public Trigger create(TriggerKey triggerKey, ScheduleCondition schedule) throws ScheduleException {
		if (schedule == null) {
			throw new ScheduleException("Schedule must be specified.");
		}

		try {
			// Example: a cron expression of null or "" produces a simple trigger, while "0 0 12 *
			// * ?" produces a cron trigger.
			if (schedule.getCronExpression() != null && schedule.getCronExpression().length() > 0) {
				return createCronTrigger(triggerKey, schedule);
			}
			return createSimpleTrigger(triggerKey, schedule);
		} catch (Exception e) {
			// Every exception is wrapped, whether checked or a runtime exception thrown by the
			// Quartz builders.
			throw new ScheduleException(e);
		}
	}

	/**
	 * Method to return a preconfigured SimpleTrigger based on specified
	 * schedule details for the task.
	 */
	private Trigger createSimpleTrigger(TriggerKey triggerKey, ScheduleCondition schedule) {
		// The message reports a repeat count of 0 for any count above -1, which matches what the
		// builder actually does.
		if (log.isDebugEnabled())
			log.debug("Configuring simple trigger for task " + triggerKey.getName() + ", with start date " + calculateStartDate(schedule) + ", end date " + schedule.getEndDate() + ", interval " + schedule.getInterval() + ", repeat count " + ((schedule.getRepeatCount() > -1) ? 0 : "(forever)"));

		ScheduleBuilder<SimpleTrigger> scheduleBuilder = createScheduleBuilder(schedule);
		//create trigger builder
		return TriggerBuilder.newTrigger()
				.withIdentity(triggerKey)
				.startAt(calculateStartDate(schedule))
				.endAt(schedule.getEndDate())
				.withSchedule(scheduleBuilder)
				.build();

	}

	/**
	 * creates a simple scheduleBuilder from provided scheduleCondition
	 * information
	 * 
	 * @param schedule
	 * @return ScheduleBuilder
	 */
	private ScheduleBuilder<SimpleTrigger> createScheduleBuilder(ScheduleCondition schedule) {
		SimpleScheduleBuilder builder;
		// a repeatCount > -1 means it's a one time run and not repeating
		if (schedule.getRepeatCount() > -1) {
			//run once, firing immediately on misfire
			builder = SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0)
					.withMisfireHandlingInstructionFireNow();

		} else {
			//repeat forever, skipping to the next fire time on misfire
			builder = SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(schedule.getInterval()).repeatForever()
					.withMisfireHandlingInstructionNextWithExistingCount();
		}

		return builder;
	}

	/**
	 * Method to return a preconfigured CronTrigger based on the specified
	 * schedule details for the task.
	 */
	private Trigger createCronTrigger(TriggerKey triggerKey, ScheduleCondition schedule) throws ParseException {
		if (log.isDebugEnabled())
			log.debug("Configuring cron trigger for task " + triggerKey.getName() + ", with start date " + calculateStartDate(schedule) + ", end date " + schedule.getEndDate() + ", cron expression " + schedule.getCronExpression());
		
		//create cron trigger
		Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(triggerKey)
				.startAt(calculateStartDate(schedule))
				.endAt(schedule.getEndDate())
				.withSchedule(CronScheduleBuilder.cronSchedule(schedule.getCronExpression())
						.withMisfireHandlingInstructionDoNothing())
				.build();

		return trigger;
	}

	/**
	 * Helper to determine start date. If start date is in the past, this method
	 * will set start date to now.
	 * 
	 * @param schedule
	 * 
	 * @return calculatedStartDate
	 */
	private Date calculateStartDate(ScheduleCondition schedule) {

		// Example: a start date of yesterday becomes now, tomorrow is kept as is, and null becomes
		// now. This runs once for the debug message and again for the builder, so the two times
		// can differ slightly.
		Date now = new Date();
		Date startDate = schedule.getStartDate();

		if (startDate == null || startDate.before(now)) {
			startDate = now;
		}

		return startDate;
	}
}
