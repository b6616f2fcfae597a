/*
 * Describes the tool call observation for Micrometer's documentation support. Its single constant
 * names DefaultToolCallObservationConvention as the default convention. It also lists the tag
 * keys, split into low- and high-cardinality enums. The asString values are the keys that appear
 * on emitted observations.
 */
package kd.ai.nova.core.tool.observation;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

public enum ToolCallObservationDocumentation implements ObservationDocumentation {

    TOOL_CALL {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultToolCallObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            return HighCardinalityKeyNames.values();
        }
    };

    /**
     * Keys whose values DefaultToolCallObservationConvention sets from a fixed operation type and
     * the tool name.
     */
    public enum LowCardinalityKeyNames implements KeyName {

        AI_OPERATION_TYPE {
            @Override
            public String asString() {
                return "nova_ai.operation.type";
            }
        },

        TOOL_NAME {
            @Override
            public String asString() {
                return "nova_ai.tool.name";
            }
        }
    }

    /**
     * Micrometer adds high-cardinality keys to traces but not to metrics, so the description tag
     * never reaches a meter.
     */
    public enum HighCardinalityKeyNames implements KeyName {

        TOOL_DESCRIPTION {
            @Override
            public String asString() {
                return "nova_ai.tool.description";
            }
        }
    }
}
