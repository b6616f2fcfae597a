/*
 * Turns the end of each advisor observation into a counter increment: onStop counts a success and
 * onError a failure (the onStop Micrometer runs after onError counts nothing). Both go through
 * generateMetrics, which tags by advisor name, outcome and order, and supportsContext limits the
 * handler to AdvisorObservationContext.
 */
package kd.ai.nova.chat.advisor.observation;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvisorObservationHandler implements ObservationHandler<AdvisorObservationContext> {

    private static final Logger logger = LoggerFactory.getLogger(AdvisorObservationHandler.class);
    /**
     * One counter name is shared by successes and failures; the tags split it into separate
     * series.
     */
    private static final String METRIC_NAME = "nova.ai.advisor.invocations";
    private static final String DESCRIPTION = "The number of advisor invocations";

    private final MeterRegistry meterRegistry;

    public AdvisorObservationHandler(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void onStop(AdvisorObservationContext context) {
        if (context.getError() != null) {
            return;
        }
        logger.debug("Advisor {} completed successfully", context.getAdvisorName());
        generateMetrics(context, true);
    }

    @Override
    public void onError(AdvisorObservationContext context) {
        logger.warn("Advisor {} failed", context.getAdvisorName());
        generateMetrics(context, false);
    }

    @Override
    public boolean supportsContext(Observation.Context context) {
        return context instanceof AdvisorObservationContext;
    }

    /**
     * register returns the existing counter when the name and tags match, so repeated calls
     * increment one series per advisor, outcome and order; for example, advisor A at order 0
     * succeeding twice yields one counter at 2.
     */
    private void generateMetrics(AdvisorObservationContext context, boolean isSuccess) {
        Counter.builder(METRIC_NAME)
                .tag("advisor_name", context.getAdvisorName())
                .tag("success", String.valueOf(isSuccess))
                .description(DESCRIPTION)
                .tags(createTags(context))
                .register(meterRegistry)
                .increment();
    }

    /**
     * Adds the order as a string tag; for example, order 100 becomes advisor_order=100.
     */
    private List<Tag> createTags(AdvisorObservationContext context) {
        List<Tag> tags = new ArrayList<>();
        tags.add(Tag.of("advisor_order", String.valueOf(context.getOrder())));
        return tags;
    }
}
